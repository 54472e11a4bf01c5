package com.daldavex.mobile.runtime.line

/**
 * One line's description.
 *
 * - siloId, rtcId: may be null.
 * - voice: the line carries calls.
 * - sms: the line carries texts.
 */
data class AmbientLine(
    val lineId: String,
    val enumId: String,
    val siloId: String?,
    val did: String,
    val rtcId: String?,
    val voice: Boolean,
    val sms: Boolean,
    val status: String,
    val carrier: String,
)
