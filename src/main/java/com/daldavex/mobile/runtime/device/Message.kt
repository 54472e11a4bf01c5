package com.daldavex.mobile.runtime.device

/** One conversation turn. */
data class Message(
    val id: String,
    val peer: String,
    val peerName: String?,
    val body: String,
    val direction: MessageDirection,
    val transport: MessageTransport,
    val atMs: Long,
    val read: Boolean = false,
)
