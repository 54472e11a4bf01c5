/*
 * Audio snapshot: active route, selectable routes, mic mute and optional volume.
 */
package com.daldavex.mobile.runtime.device

data class AudioReading(val route: AudioRoute, val availableRoutes: List<AudioRoute>, val micMuted: Boolean, val volume: Float?)
