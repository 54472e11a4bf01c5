/*
 * Reports the device's physical memory as the required memory slot M0. Both healthCheck and
 * measure take a fresh ActivityManager.MemoryInfo reading through one helper on every call. attach
 * runs the health check and sets ONLINE or PROVIDER_ERROR. measure turns a single reading into
 * capacity, available, used and utilization figures.
 */
package com.daldavex.mobile.runtime

import android.app.ActivityManager
import android.content.Context
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

class AndroidMemoryProvider(private val context: Context) : MscanProvider {
    override val providerId = "M0"
    override val providerName = "Android physical memory"
    override val providerVersion = "1.0.0"
    override val mscanClass = MscanClass.MEMORY
    override fun isOptional(): Boolean = false

    private var current = ProviderState.UNATTACHED
    override val state: ProviderState get() = current

    /**
     * Any failure while getting the service or reading memory info yields null, which callers
     * treat as having no reading.
     */
    private fun read(): ActivityManager.MemoryInfo? = try {
        val am = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        ActivityManager.MemoryInfo().also { am.getMemoryInfo(it) }
    } catch (e: Throwable) {
        null
    }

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

    override fun healthCheck(): Boolean {
        val m = read() ?: return false
        return m.totalMem > 0
    }

    override fun measure(): JsonObject {
        // With no reading, the slot comes from absentSlot instead.
        val m = read() ?: return absentSlot(providerId, mscanClass)
        val total = m.totalMem
        val avail = m.availMem
        // Example: total 8 GiB and available 3 GiB give used 5 GiB and a pct of 62.
        val used = total - avail
        return buildJsonObject {
            put("slot", providerId)
            put("provider_count", 1)
            put("state", if (total > 0) ProviderState.ONLINE.wire else "UNAVAILABLE")
            put("capacity_bytes", total)
            put("available_bytes", avail)
            put("used_bytes", used)
            put("utilization_percent", pct(used, total))
            put("low_memory", m.lowMemory)
            put("provider", providerName)
        }
    }
}
