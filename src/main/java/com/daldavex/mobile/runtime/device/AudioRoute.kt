/*
 * Audio output paths that a provider can report or switch to.
 */
package com.daldavex.mobile.runtime.device

enum class AudioRoute { EARPIECE, SPEAKER, BLUETOOTH, WIRED_HEADSET }
