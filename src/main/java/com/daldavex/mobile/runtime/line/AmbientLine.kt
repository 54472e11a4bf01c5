package com.daldavex.mobile.runtime.line

/**
 * 线路描述。
 *
 * - siloId、rtcId：可为 null。
 * - voice：拨号线。
 * - sms：文本线。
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
