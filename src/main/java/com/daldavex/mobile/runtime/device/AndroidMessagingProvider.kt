/*
 * Keeps an in-memory message list that only markRead changes. send always throws, attach leaves
 * the provider DEGRADED instead of ONLINE, and measure always reports UNAVAILABLE with a fixed
 * reason.
 */
package com.daldavex.mobile.runtime.device

import com.daldavex.mobile.runtime.ProviderState
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Ambient-owned messaging. Carrier SMS is not provisioned on this build, so
 * send is rejected without attempting anything.
 */
class AndroidMessagingProvider :
    BaseDeviceProvider("messaging", "Ambient messages (no carrier SMS)"), MessagingProvider {

    /**
     * Starts empty, and this class never adds messages to it.
     */
    private val _messages = MutableStateFlow<List<Message>>(emptyList())
    override val messages: StateFlow<List<Message>> = _messages.asStateFlow()

    /**
     * DEGRADED marks the provider as attached but without its send capability.
     */
    override fun attach(): Boolean { current = ProviderState.DEGRADED; return true }
    override fun detach(): Boolean { current = ProviderState.DETACHED; return true }
    override fun healthCheck(): Boolean = true  // capability-negated is expected, not fault

    override suspend fun send(peer: String, body: String): Message {
        // Capability-negated: refuse rather than silently drop.
        throw UnsupportedOperationException("carrier SMS is not provisioned on this build")
    }

    override fun markRead(peer: String) {
        // Replaces the list with a copy in which every message from peer is marked read. A peer
        // with no messages leaves the contents unchanged.
        _messages.value = _messages.value.map {
            if (it.peer == peer) it.copy(read = true) else it
        }
    }

    override fun measure(): JsonObject = buildJsonObject {
        put("device", deviceId)
        put("state", "UNAVAILABLE")
        put("reason", "carrier SMS not provisioned")
        put("provider", displayName)
    }
}
