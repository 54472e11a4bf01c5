package com.daldavex.mobile.runtime.device

/**
 * Decides how a [Call] moves from one state to the next.
 */
object CallMachine {
    /**
     * The call AFTER `event`.
     *
     * This never coerces and never no-ops. A `(state, event)` pair with no sensible meaning —
     * a second `Answered`, a hold on a call that is dialling, any event on an `ENDED` call —
     * throws [CallTransitionError].
     */
    fun transition(
        call: Call,
        event: CallEvent,
        nowMs: Long,
    ): Call {
        // Checked first, so every event, including mute and route, throws once the call has ended.
        if (call.state == CallState.ENDED) {
            throw CallTransitionError("call ${call.id} has ENDED; ${event::class.simpleName} refused")
        }

        return when (event) {
            is CallEvent.RemoteRinging -> {
                // This check throws IllegalArgumentException, not CallTransitionError, so callers
                // catching only the latter will miss it.
                require(call.direction == CallDirection.OUTBOUND) { "RemoteRinging on an inbound call" }
                when (call.state) {
                    CallState.DIALLING -> call.copy(state = CallState.RINGING)
                    else -> refuse(call, event)
                }
            }
            is CallEvent.Answered -> when (call.state) {
                // DIALLING is accepted too, so an outbound call may connect without ever ringing.
                CallState.DIALLING, CallState.RINGING, CallState.INCOMING ->
                    call.copy(state = CallState.ACTIVE, connectedAtMs = nowMs)
                else -> refuse(call, event)
            }
            is CallEvent.HungUp ->
                call.copy(state = CallState.ENDED, endedAtMs = nowMs, disposition = event.disposition)
            is CallEvent.RemoteEnded ->
                call.copy(
                    state = CallState.ENDED,
                    endedAtMs = nowMs,
                    disposition = event.disposition,
                    detail = event.detail,
                )
            is CallEvent.Held -> when {
                // Holding an already-held call, or resuming an active one, is refused rather than
                // ignored.
                event.held && call.state == CallState.ACTIVE ->
                    call.copy(state = CallState.HELD)
                !event.held && call.state == CallState.HELD ->
                    call.copy(state = CallState.ACTIVE)
                else -> throw CallTransitionError("Held(${event.held}) refused from ${call.state}")
            }
            is CallEvent.Muted -> call.copy(muted = event.muted)
            is CallEvent.Routed -> call.copy(route = event.route)
            is CallEvent.Dtmf -> when (call.state) {
                // Digits accumulate in press order; e.g. "12" plus '#' gives "12#".
                CallState.ACTIVE -> call.copy(dtmf = call.dtmf + event.digit)
                else -> throw CallTransitionError("DTMF refused from ${call.state}")
            }
        }
    }

    /**
     * The disposition a local hang-up implies, decided by where the call actually was.
     */
    fun dispositionForLocalHangup(call: Call): CallDisposition =
        when {
            // Connection wins over direction, so a hang-up after connecting is COMPLETED even from
            // HELD.
            call.connectedAtMs != null -> CallDisposition.COMPLETED
            // An inbound call hung up before connecting was declined by us.
            call.direction == CallDirection.INBOUND -> CallDisposition.REJECTED
            else -> CallDisposition.CANCELLED
        }

    /**
     * Returns Nothing so it can stand as a branch value in the when expressions above.
     */
    private fun refuse(call: Call, event: CallEvent): Nothing =
        throw CallTransitionError("${event::class.simpleName} refused from ${call.state}")
}
