package com.daldavex.mobile.runtime.line

/**
 * did and bridgeTo are null when the carrier does not report them.
 */
data class LineAuthorityStatus(
    val configured: Boolean,
    val carrier: String,
    val space: String,
    val projectHint: String,
    /** The sovereign's own DID, when reported. */
    val did: String?,
    /** The bridge target for calls, when reported. */
    val bridgeTo: String?,
    val detail: String,
)
