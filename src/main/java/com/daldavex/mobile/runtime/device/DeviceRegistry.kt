package com.daldavex.mobile.runtime.device

import com.daldavex.mobile.runtime.ProviderState

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** Attached device providers, addressable by device id. */
class DeviceRegistry {
    /**
     * LinkedHashMap keeps registration order, so ids, providers, attachAll and survey follow it.
     */
    private val byId = LinkedHashMap<String, DeviceProvider>()

    fun register(provider: DeviceProvider): DeviceRegistry {
        // A duplicate deviceId replaces the earlier provider but keeps its original position.
        byId[provider.deviceId] = provider
        return this
    }

    fun get(deviceId: String): DeviceProvider? = byId[deviceId]

    /**
     * Returns null when the id is absent or the provider is not a T, though generic erasure may
     * defer the mismatch to the caller's use.
     */
    @Suppress("UNCHECKED_CAST")
    fun <T : DeviceProvider> require(deviceId: String): T? = byId[deviceId] as? T

    /**
     * Live views of the map, not copies; later registrations show through.
     */
    val ids: Set<String> get() = byId.keys
    val providers: Collection<DeviceProvider> get() = byId.values

    /** Attach every device. Returns the ids that failed. */
    fun attachAll(): List<String> = byId.filterValues {
        // A thrown exception counts as a failed attach, the same as returning false.
        runCatching { it.attach() }.getOrDefault(false).not()
    }.keys.toList()

    fun detachAll() {
        // Failures are swallowed so one provider cannot stop the rest from detaching.
        byId.values.forEach { runCatching { it.detach() } }
    }

    /** A full health survey: device → measurement. Per-provider
     *  isolation — one failing device cannot take down the survey. */
    fun survey(): Map<String, JsonObject> = byId.mapValues { (id, provider) ->
        runCatching { provider.measure() }.getOrElse {
            // Error entry keeps the device key so the survey still has one entry per provider.
            buildJsonObject {
                put("device", id)
                put("state", ProviderState.PROVIDER_ERROR.wire)
                put("provider", provider.displayName)
                // Falls back to the exception class name, then "unknown", when there is no
                // message.
                put("error", it.message ?: it::class.simpleName ?: "unknown")
            }
        }
    }
}
