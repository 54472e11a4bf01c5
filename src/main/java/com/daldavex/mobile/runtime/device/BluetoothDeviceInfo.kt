/*
 * Identity, name and audio-capability flag of one Bluetooth device.
 */
package com.daldavex.mobile.runtime.device

data class BluetoothDeviceInfo(val id: String, val name: String, val isAudio: Boolean)
