/*
 * Reports a storage root directory as the S0 storage slot, with its own attach state and a
 * measured snapshot. attach runs healthCheck to choose between ONLINE and PROVIDER_ERROR, and
 * detach marks the slot DETACHED. measure reads StatFs each time it is called and builds the JSON
 * payload for the slot.
 */
package com.daldavex.mobile.runtime

import android.os.StatFs
import java.io.File
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Internal mobile storage as slot S0. It answers whether the storage root exists
 * and what its measured state is.
 */
class AndroidStorageProvider(private val storageRoot: String) : MscanProvider {

    override val providerId = "S0"
    override val providerName = "Android internal storage"
    override val providerVersion = "1.0.0"
    override val mscanClass = MscanClass.STORAGE

    private var current = ProviderState.UNATTACHED
    override val state: ProviderState get() = current
    override fun isOptional(): Boolean = false

    override fun attach(): Boolean {
        current = ProviderState.ATTACHING
        // ATTACHING holds only for the time healthCheck takes; a missing root leaves the provider
        // in PROVIDER_ERROR, and attach then returns false.
        current = if (healthCheck()) ProviderState.ONLINE else ProviderState.PROVIDER_ERROR
        return current == ProviderState.ONLINE
    }

    override fun detach(): Boolean {
        current = ProviderState.DETACHED
        // Succeeds from any state, even one that was never attached.
        return true
    }

    override fun healthCheck(): Boolean {
        // Only checks that the path exists, so a readable or mounted root is not required for
        // ONLINE.
        return File(storageRoot).exists()
    }

    override fun measure(): JsonObject {
        // An unreadable storage root is reported as an absent slot.
        val stats = runCatching { StatFs(storageRoot) }.getOrNull()
            ?: return absentSlot(providerId, mscanClass)

        val capacity = stats.totalBytes
        val available = stats.availableBytes
        // Derived from StatFs totals, e.g. 64_000 total and 16_000 available give 48_000 used;
        // these numbers feed utilization_percent.
        val used = capacity - available

        return buildJsonObject {
            put("slot", providerId)
            put("provider_count", 1)
            put("state", ProviderState.ONLINE.wire)
            put("capacity_bytes", capacity)
            put("available_bytes", available)
            put("used_bytes", used)
            put("utilization_percent", pct(used, capacity))
            put("mount", storageRoot)
            put("provider", providerName)
        }
    }
}
