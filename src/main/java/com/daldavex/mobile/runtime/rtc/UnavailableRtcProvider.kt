/*
 * Stands in as an RtcProvider that can never join a room. Every join records an "rtc_unavailable"
 * failure with the constructor's text and moves state to FAILED. The microphone stays off, peers
 * stay empty, and route and DTMF calls report false.
 */
package com.daldavex.mobile.runtime.rtc

import com.daldavex.mobile.runtime.device.AudioRoute
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * A provider that never joins, and says so. For platforms with no media stack.
 */
class UnavailableRtcProvider(
    private val why: String = "no media stack on this platform",
) : RtcProvider {
    private val _state = MutableStateFlow(RtcState.IDLE)
    override val state: StateFlow<RtcState> = _state
    private val _peers = MutableStateFlow<List<RtcPeer>>(emptyList())
    override val peers: StateFlow<List<RtcPeer>> = _peers
    private val _failure = MutableStateFlow<RtcFailure?>(null)
    override val failure: StateFlow<RtcFailure?> = _failure
    private val _mic = MutableStateFlow(false)
    override val microphoneEnabled: StateFlow<Boolean> = _mic

    override suspend fun join(ticket: RtcTicket): Boolean {
        // The failure is set before the state, so code that reacts to FAILED already finds its
        // reason in failure.
        _failure.value = RtcFailure("rtc_unavailable", why)
        _state.value = RtcState.FAILED
        return false
    }

    override suspend fun leave() {
        // This leaves the last failure in place.
        _state.value = RtcState.CLOSED
    }

    // There is no microphone to enable, so it stays off.
    override suspend fun setMicrophoneEnabled(enabled: Boolean) { _mic.value = false }

    override suspend fun setAudioRoute(route: AudioRoute): Boolean = false

    override suspend fun sendDtmf(digit: Char): Boolean = false
}
