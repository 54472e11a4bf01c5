/*
 * Gives device providers a shared state machine and JSON helpers. attach moves to ONLINE or
 * PROVIDER_ERROR depending on healthCheck, and detach moves to DETACHED. Subclasses build readings
 * that carry the current state.
 */
package com.daldavex.mobile.runtime.device

import com.daldavex.mobile.runtime.ProviderState

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

abstract class BaseDeviceProvider(
    override val deviceId: String,
    override val displayName: String,
) : DeviceProvider {

    override val version: String = "1.0.0"

    /**
     * Subclasses write this directly; state exposes it read-only.
     */
    protected var current: ProviderState = ProviderState.UNATTACHED
    override val state: ProviderState get() = current

    override fun attach(): Boolean {
        current = ProviderState.ATTACHING
        return if (healthCheck()) {
            current = ProviderState.ONLINE
            true
        } else {
            current = ProviderState.PROVIDER_ERROR
            false
        }
    }

    override fun detach(): Boolean {
        current = ProviderState.DETACHED
        return true
    }

    /** Build a reading carrying device id, state and provider name. */
    protected fun reading(build: JsonObjectBuilder.() -> Unit): JsonObject =
        buildJsonObject {
            put("device", deviceId)
            put("state", current.wire)
            put("provider", displayName)
            // build runs after the common keys, so a caller putting the same key replaces it.
            build()
        }

    protected fun unavailable(reason: String): JsonObject = buildJsonObject {
        put("device", deviceId)
        put("state", "UNAVAILABLE")
        // Both state and provider are the fixed text UNAVAILABLE here, not current or displayName.
        put("provider", "UNAVAILABLE")
        put("reason", reason)
    }
}
