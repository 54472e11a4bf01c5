/*
 * Exposes connectivity as a StateFlow that always holds a current reading.
 */
package com.daldavex.mobile.runtime.device

import kotlinx.coroutines.flow.StateFlow

interface ConnectivityProvider : DeviceProvider {
    val connectivity: StateFlow<ConnectivityReading>
}
