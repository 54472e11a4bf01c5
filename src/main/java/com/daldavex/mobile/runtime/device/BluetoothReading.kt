/*
 * Bluetooth snapshot: whether it is enabled, plus the currently connected devices.
 */
package com.daldavex.mobile.runtime.device

data class BluetoothReading(val enabled: Boolean, val connected: List<BluetoothDeviceInfo>)
