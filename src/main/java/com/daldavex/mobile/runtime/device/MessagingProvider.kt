package com.daldavex.mobile.runtime.device

import kotlinx.coroutines.flow.StateFlow

/**
 * SMS + RTC relay + full-lobby conversations.
 */
interface MessagingProvider : DeviceProvider {
    /** Conversation log. */
    val messages: StateFlow<List<Message>>

    /** Send to a peer. */
    suspend fun send(peer: String, body: String): Message

    /**
     * Marks conversation turns with this peer as read; send itself suspends.
     */
    fun markRead(peer: String)
}
