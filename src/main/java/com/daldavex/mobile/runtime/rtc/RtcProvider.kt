package com.daldavex.mobile.runtime.rtc

import com.daldavex.mobile.runtime.device.AudioRoute
import kotlinx.coroutines.flow.StateFlow

/**
 * The voice leg.
 *
 * Everything here is async and returns a boolean or state rather than throwing: a call leg that
 * can't come up is a delivered state, not an exception.
 */
interface RtcProvider {
    val state: StateFlow<RtcState>

    /**
     * Remote participants only; empty until connected.
     */
    val peers: StateFlow<List<RtcPeer>>

    /** The reason [state] last went [RtcState.FAILED], or null. */
    val failure: StateFlow<RtcFailure?>

    /** Whether the microphone is enabled. */
    val microphoneEnabled: StateFlow<Boolean>

    /** Joins the room described by [ticket]; false if it can't. */
    suspend fun join(ticket: RtcTicket): Boolean

    /** Leaves the room. */
    suspend fun leave()

    /**
     * Whether it took effect is shown by microphoneEnabled, not by a return value.
     */
    suspend fun setMicrophoneEnabled(enabled: Boolean)

    /**
     * Returns false if the route can't be applied.
     */
    suspend fun setAudioRoute(route: AudioRoute): Boolean

    /** Sends one DTMF digit; false if it can't. */
    suspend fun sendDtmf(digit: Char): Boolean
}
