/*
 * Provider contract that exposes battery state as a live StateFlow of readings.
 */
package com.daldavex.mobile.runtime.device

import kotlinx.coroutines.flow.StateFlow

interface BatteryProvider : DeviceProvider {
    val battery: StateFlow<BatteryReading>
}
