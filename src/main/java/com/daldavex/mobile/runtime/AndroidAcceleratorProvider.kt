/*
 * Meets the MscanProvider contract for a device with no enumerable accelerator. attach and detach
 * only record a state and report success. measure returns the absent-slot object on every call,
 * and the health check always passes.
 */
package com.daldavex.mobile.runtime

import kotlinx.serialization.json.JsonObject

/**
 * Accelerator provider for a device with no enumerable accelerator: every measurement reports an
 * absent slot.
 */
internal class AndroidAcceleratorProvider : MscanProvider {
    override val providerId = "A0"
    override val providerName = "no enumerable accelerator"
    override val providerVersion = "1.0.0"
    override val mscanClass = MscanClass.ACCELERATOR
    /**
     * Stays UNATTACHED until attach is called.
     */
    private var current: ProviderState = ProviderState.UNATTACHED

    override fun attach(): Boolean { current = ProviderState.ONLINE; return true }
    override fun detach(): Boolean { current = ProviderState.DETACHED; return true }
    override fun measure(): JsonObject = absentSlot(providerId, mscanClass)
    override fun healthCheck(): Boolean = true
    override val state: ProviderState get() = current
}
