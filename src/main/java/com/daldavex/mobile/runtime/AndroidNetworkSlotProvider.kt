/*
 * Reports the connectivity slot N0 as a constant ONLINE record carrying the device model and
 * provider name.
 */
package com.daldavex.mobile.runtime

import android.content.Context
import android.os.Build
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * N0 reports the connectivity slot as [ProviderState.ONLINE]; it attaches
 * without probing the network and reports no measured bandwidth.
 */
class AndroidNetworkSlotProvider(private val context: Context) : MscanProvider {
    override val providerId = "N0"
    override val providerName = "Android connectivity"
    override val providerVersion = "1.0.0"
    override val mscanClass = MscanClass.NETWORK

    private var current = ProviderState.UNATTACHED
    override val state: ProviderState get() = current

    /**
     * Goes straight to ONLINE and skips the ATTACHING step that the memory and compute providers
     * pass through.
     */
    override fun attach(): Boolean {
        current = ProviderState.ONLINE
        return true
    }

    override fun detach(): Boolean {
        current = ProviderState.DETACHED
        return true
    }

    /**
     * Always passes, regardless of connectivity.
     */
    override fun healthCheck(): Boolean = true

    override fun measure(): JsonObject = buildJsonObject {
        put("slot", providerId)
        put("provider_count", 1)
        put("state", ProviderState.ONLINE.wire)
        // Falls back to UNKNOWN when the model string is blank.
        put("device", Build.MODEL.ifBlank { "UNKNOWN" })
        put("provider", providerName)
    }
}
