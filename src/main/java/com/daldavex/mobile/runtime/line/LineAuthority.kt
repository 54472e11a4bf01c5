package com.daldavex.mobile.runtime.line

import kotlinx.coroutines.flow.StateFlow

/**
 * Sovereign line authority.
 *
 * This interface is the seam the phone's call experience is written against.
 */
interface LineAuthority {
    /**
     * Configuration, carrier and reported DID of the authority, observable as a flow.
     */
    val status: StateFlow<LineAuthorityStatus>

    /** The sovereign's bound line. */
    val line: StateFlow<AmbientLine>

    /** Worker reachability + carrier identity. */
    suspend fun verify(): LineResult<String>

    /** Place an outbound call to [to], bridged to [bridgeTo]. */
    suspend fun placeCall(to: String, bridgeTo: String): LineResult<CarrierCall>

    /** Current carrier-reported state of a placed call. */
    suspend fun callStatus(carrierCallId: String): LineResult<CarrierCallState>

    /** Hang up a placed call. */
    suspend fun hangUp(carrierCallId: String): LineResult<Unit>

    /** Verify and bind the sovereign's public line. */
    suspend fun bind(
        enumId: String,
        siloId: String,
    ): LineResult<AmbientLine>

    /** Answer an inbound call, bridging it to [bridgeTo]. */
    suspend fun answerInbound(carrierCallId: String, bridgeTo: String): LineResult<CarrierCall>

    /** The sovereign's inbound calls. */
    suspend fun pollInbound(): LineResult<List<InboundCall>>

    /** Mute/unmute one leg of the live conference. */
    suspend fun setParticipantMuted(conference: String, callSid: String, muted: Boolean): LineResult<Unit>

    /** Hold/resume one leg of the live conference ([setParticipantMuted]'s sibling). */
    suspend fun setParticipantHold(conference: String, callSid: String, hold: Boolean): LineResult<Unit>

    /** Send DTMF digits on a call leg. */
    suspend fun sendDigits(callSid: String, digits: String): LineResult<Unit>
}
