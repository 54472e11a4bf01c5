/*
 * Reports the device's application processor as the required compute slot C0. attach runs
 * healthCheck and moves the state to ONLINE or PROVIDER_ERROR. measure builds a JSON snapshot of
 * the thread count and the SoC, ABI and board identity, taken from Runtime and Build.
 */
package com.daldavex.mobile.runtime

import android.os.Build
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

class AndroidComputeProvider : MscanProvider {
    override val providerId = "C0"
    override val providerName = "Android application processor"
    override val providerVersion = "1.0.0"
    override val mscanClass = MscanClass.COMPUTE
    override fun isOptional(): Boolean = false

    private var current = ProviderState.UNATTACHED
    override val state: ProviderState get() = current

    /**
     * State passes through ATTACHING before the check result picks ONLINE or PROVIDER_ERROR, and
     * the return value mirrors that result.
     */
    override fun attach(): Boolean {
        current = ProviderState.ATTACHING
        val ok = healthCheck()
        current = if (ok) ProviderState.ONLINE else ProviderState.PROVIDER_ERROR
        return ok
    }

    override fun detach(): Boolean {
        current = ProviderState.DETACHED
        return true
    }

    /**
     * Passes whenever the runtime reports at least one processor.
     */
    override fun healthCheck(): Boolean = Runtime.getRuntime().availableProcessors() > 0

    override fun measure(): JsonObject = buildJsonObject {
        put("slot", providerId)
        put("provider_count", 1)
        // Written as ONLINE whatever the current attach state is.
        put("state", ProviderState.ONLINE.wire)
        put("threads", Runtime.getRuntime().availableProcessors())
        // SoC identification from Build fields; blank or "unknown" parts are skipped.
        val socId = sequenceOf(Build.SOC_MANUFACTURER, Build.SOC_MODEL)
            .filter { it.isNotBlank() && it != "unknown" }
            .joinToString(" ")
        put("soc", socId.ifBlank { "UNKNOWN" })
        put("abi", Build.SUPPORTED_ABIS.firstOrNull() ?: "UNKNOWN")
        put("board", Build.BOARD.ifBlank { "UNKNOWN" })
        put("provider", providerName)
    }
}
