package com.daldavex.mobile.runtime

/** Outcome of a reachability probe against a provider endpoint. */
data class ProbeResult(
    val reachable: Boolean,
    val status: Int?,
    val body: String?,
    val latencyMs: Long?,
    val error: String?,
)
