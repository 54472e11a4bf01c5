/*
 * Provider contract that exposes Bluetooth state as a live StateFlow of readings.
 */
package com.daldavex.mobile.runtime.device

import kotlinx.coroutines.flow.StateFlow

interface BluetoothProvider : DeviceProvider {
    val bluetooth: StateFlow<BluetoothReading>
}
