package com.daldavex.mobile.runtime.device

import com.daldavex.mobile.runtime.ProviderState

import kotlinx.serialization.json.JsonObject

/**
 * One device concern (battery, audio, …) adapted behind a typed
 * surface.
 */
interface DeviceProvider {
    /**
     * Registry key; must be unique across registered providers.
     */
    val deviceId: String
    val version: String
    val displayName: String
    val state: ProviderState

    /** Returns true when the device is attached and usable. */
    fun attach(): Boolean

    /** Releases platform resources. */
    fun detach(): Boolean

    /**
     * Returns true when the provider reports itself healthy; distinct from attach.
     */
    fun healthCheck(): Boolean

    /** Whether the provider is optional. Default: optional. */
    fun isOptional(): Boolean = true

    /** Current measurement, uniform shape. */
    fun measure(): JsonObject
}
