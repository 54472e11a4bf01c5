package com.daldavex.mobile.runtime.line

/** An inbound carrier call. */
data class InboundCall(
    val carrierCallId: String,
    val from: String,
    val to: String,
    val state: CarrierCallState,
)
