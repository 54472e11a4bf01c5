package com.daldavex.mobile.runtime.rtc

/** What is needed to join a call leg's room. */
data class RtcTicket(
    val room: String,
    val url: String,
    val identity: String,
    val token: String,
    val expiresInSeconds: Int,
)
