package com.daldavex.mobile.runtime

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Registry of provider *slots* the runtime exposes.
 *
 * A slot is a place a provider attaches. The registry surfaces which slots
 * have working providers and which do not.
 *
 * A provider failing to attach is reported back to the caller, and a provider
 * failing to measure is reported in the survey — neither aborts a measurement.
 */
class ProviderRegistry {
    /**
     * Insertion order is kept, so attachAll results and the survey list slots in registration
     * order.
     */
    private val bySlot = LinkedHashMap<String, MscanProvider>()

    val slots: Set<String> get() = bySlot.keys

    fun register(provider: MscanProvider): ProviderRegistry {
        // Keyed by providerId, so registering a second provider with the same id replaces the
        // first.
        bySlot[provider.providerId] = provider
        return this
    }

    fun get(slotId: String): MscanProvider? = bySlot[slotId]

    /** Attach every provider; return slot ids that failed to attach. */
    fun attachAll(): List<String> =
        bySlot.mapNotNull { (slotId, p) -> if (runCatching { p.attach() }.getOrDefault(false)) null else slotId }

    /**
     * Detach failures are swallowed so one bad provider cannot stop the others from detaching.
     */
    fun detachAll() { bySlot.values.forEach { runCatching { it.detach() } } }

    /** slot → provider JSON (never throws out — a bad provider reports provider_error). */
    fun survey(): Map<String, JsonObject> = bySlot.mapValues { (slotId, p) ->
        runCatching { p.measure() }.getOrElse { e ->
            buildJsonObject {
                put("slot", slotId)
                // A failed measurement reports zero providers for the slot.
                put("provider_count", 0)
                put("state", ProviderState.PROVIDER_ERROR.wire)
                put("provider", p.providerName)
                put("error", e.message ?: e::class.simpleName ?: "unknown")
            }
        }
    }
}
