package com.daldavex.mobile.runtime.rtc

/**
 * One remote participant as the shell surfaces it. `isSip` marks a phone participant and `number`
 * is its number, if any.
 */
data class RtcPeer(
    val identity: String,
    val name: String,
    val isSip: Boolean,
    val number: String? = null,
    val speaking: Boolean = false,
)
