package com.daldavex.mobile.runtime.device

import kotlinx.coroutines.flow.StateFlow

/**
 * Device provider: telephony.
 */
interface TelephonyProvider : DeviceProvider {

    /**
     * Every call, live or ended.
     */
    val calls: StateFlow<List<Call>>

    /**
     * The current call, or null when there is none.
     */
    val active: StateFlow<Call?>

    /** The line this provider answers on. */
    val line: String?

    /** Dials a number. */
    suspend fun dial(number: String, displayName: String? = null): Call

    /** Answers a call. */
    suspend fun answer(callId: String)

    /** Hangs up. */
    suspend fun hangUp(callId: String)

    /** Holds or resumes. */
    suspend fun setHeld(callId: String, held: Boolean)

    /** Mutes or unmutes. */
    suspend fun setMuted(callId: String, muted: Boolean)

    /** Chooses the audio route. */
    suspend fun setRoute(callId: String, route: AudioRoute)

    /** Sends a DTMF digit. */
    suspend fun sendDtmf(callId: String, digit: Char)
}
