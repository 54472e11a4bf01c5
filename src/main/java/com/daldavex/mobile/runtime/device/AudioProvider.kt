/*
 * Provider contract for audio: a live AudioReading flow, plus route switching that reports a
 * Boolean.
 */
package com.daldavex.mobile.runtime.device

import kotlinx.coroutines.flow.StateFlow

interface AudioProvider : DeviceProvider {
    val audio: StateFlow<AudioReading>
    fun setRoute(route: AudioRoute): Boolean
}
