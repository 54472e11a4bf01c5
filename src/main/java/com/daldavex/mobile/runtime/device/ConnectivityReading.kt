/*
 * Immutable snapshot of network transport, optional signal bars, metering and label.
 */
package com.daldavex.mobile.runtime.device

data class ConnectivityReading(
    val transport: Transport,
    val bars: Int?,
    val metered: Boolean,
    val label: String?,
)
