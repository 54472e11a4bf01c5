/*
 * Publishes whether the Bluetooth adapter is enabled and which Bluetooth audio outputs are
 * connected, both as a state flow and as a JSON measurement. attach and refresh rebuild the
 * reading from system services and store it in _bluetooth. measure only reads the last stored
 * value, so it stays stale until refresh runs again. Errors from either system service give a
 * disabled adapter or an empty list instead of throwing.
 */
package com.daldavex.mobile.runtime.device

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.content.Context
import android.media.AudioDeviceInfo
import android.media.AudioManager
import com.daldavex.mobile.runtime.ProviderState
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

class AndroidBluetoothProvider(private val context: Context) :
    BaseDeviceProvider("bluetooth", "Android Bluetooth"), BluetoothProvider {

    private val _bluetooth = MutableStateFlow(BluetoothReading(false, emptyList()))
    override val bluetooth: StateFlow<BluetoothReading> = _bluetooth.asStateFlow()

    /**
     * Returns null when the Bluetooth service is absent or is not a BluetoothManager.
     */
    private fun adapter(): BluetoothAdapter? {
        val mgr = context.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager
        return mgr?.adapter
    }

    override fun attach(): Boolean {
        refresh()
        current = ProviderState.ONLINE
        return true
    }

    /** Reads adapter state + connected Bluetooth audio outputs via AudioManager. */
    fun refresh() {
        // A null adapter and any exception both count as disabled.
        val enabled = runCatching { adapter()?.isEnabled == true }.getOrDefault(false)
        val am = context.getSystemService(Context.AUDIO_SERVICE) as? AudioManager
        // Keeps only A2DP and SCO outputs, uses each device's numeric id as its string id, and
        // marks every entry connected. A null AudioManager or any exception gives an empty list.
        val connected = runCatching {
            am?.getDevices(AudioManager.GET_DEVICES_OUTPUTS)
                ?.filter { it.type == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP ||
                    it.type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO }
                ?.map { BluetoothDeviceInfo(it.id.toString(), it.productName.toString(), true) }
                ?: emptyList()
        }.getOrDefault(emptyList())
        _bluetooth.value = BluetoothReading(enabled, connected)
    }

    override fun detach(): Boolean {
        current = ProviderState.DETACHED
        return true
    }

    override fun healthCheck(): Boolean = true  // BT optional: absent-safe

    override fun measure(): JsonObject {
        val r = _bluetooth.value
        return buildJsonObject {
            put("device", deviceId)
            // Reports ONLINE only when the adapter is enabled. connected is a count: two headsets
            // give 2.
            put("state", if (r.enabled) ProviderState.ONLINE.wire else "UNAVAILABLE")
            put("enabled", r.enabled)
            put("connected", r.connected.size)
            put("provider", displayName)
        }
    }
}
