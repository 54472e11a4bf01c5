package com.daldavex.mobile.runtime.device

/**
 * One thing that happens on a call. [CallMachine.transition] names every legal `(state, event)`
 * pair and refuses the rest.
 */
sealed interface CallEvent {
    /** Our outbound dial began ringing the remote end. */
    data object RemoteRinging : CallEvent

    /** The call connected — they picked up, or our incoming was answered. */
    data object Answered : CallEvent

    /** WE ended the call. See [CallMachine.dispositionForLocalHangup] for the matching disposition. */
    data class HungUp(val disposition: CallDisposition) : CallEvent

    /** The remote end ended it. */
    data class RemoteEnded(
        val disposition: CallDisposition,
        val detail: String? = null,
    ) : CallEvent

    /**
     * Only ACTIVE to HELD with true, or HELD to ACTIVE with false, is accepted.
     */
    data class Held(val held: Boolean) : CallEvent

    /**
     * Applied from any live state, with no check on the current value.
     */
    data class Muted(val muted: Boolean) : CallEvent

    data class Routed(val route: AudioRoute) : CallEvent

    /**
     * Appended to Call.dtmf only while ACTIVE; held or unconnected calls refuse it.
     */
    data class Dtmf(val digit: Char) : CallEvent
}
