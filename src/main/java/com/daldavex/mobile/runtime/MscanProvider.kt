package com.daldavex.mobile.runtime

import kotlinx.serialization.json.JsonObject

/**
 * A compute service registered under an MSCAN class.
 */
interface MscanProvider {
    val providerId: String
    val providerName: String
    val providerVersion: String
    val mscanClass: MscanClass

    /** attach/detach/measure/health_check. */
    fun attach(): Boolean
    fun detach(): Boolean
    fun healthCheck(): Boolean
    fun measure(): JsonObject

    /** Observable provider state. Providers are device-local by default. */
    val state: ProviderState
    /**
     * Both defaults hold unless an implementation overrides them; a non-local or required provider
     * must do so explicitly.
     */
    fun isLocal(): Boolean = true

    /** Providers are optional by default. */
    fun isOptional(): Boolean = true
}
