/*
 * Publishes battery level, charge state, temperature and presence as a StateFlow fed by
 * ACTION_BATTERY_CHANGED broadcasts. attach registers a receiver and at once publishes the sticky
 * intent that registration returns, so a reading exists before the next broadcast. detach
 * unregisters that receiver. Each broadcast replaces the whole reading through publish. measure
 * serialises the latest reading and reports the state as unavailable while no percent is known.
 */
package com.daldavex.mobile.runtime.device

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.BatteryManager
import com.daldavex.mobile.runtime.ProviderState
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

class AndroidBatteryProvider(
    private val context: Context,
) : BaseDeviceProvider("battery", "Android battery"), BatteryProvider {
    private val _battery = MutableStateFlow(BatteryReading(null, ChargeState.UNKNOWN, null, false))
    override val battery: StateFlow<BatteryReading> = _battery.asStateFlow()

    /**
     * The receiver is kept so that detach can unregister the same instance. It is null while the
     * provider is detached.
     */
    private var receiver: BroadcastReceiver? = null

    override fun attach(): Boolean {
        val r = object : BroadcastReceiver() {
            override fun onReceive(ctx: Context?, intent: Intent?) = publish(intent)
        }
        receiver = r
        val sticky = context.registerReceiver(r, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
        // The sticky intent may be null, and publish then leaves the reading unchanged.
        publish(sticky)
        current = ProviderState.ONLINE
        return true
    }

    override fun detach(): Boolean {
        // Unregister errors are swallowed so that detach still resets the state and returns true.
        receiver?.let { runCatching { context.unregisterReceiver(it) } }
        receiver = null
        current = ProviderState.DETACHED
        return true
    }

    private fun publish(intent: Intent?) {
        intent ?: return
        val level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1)
        val scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1)
        // Multiplying before dividing keeps integer precision, so level 45 on scale 50 gives 90. A
        // missing level or a non-positive scale gives null.
        val percent = if (level >= 0 && scale > 0) (level * 100) / scale else null
        val status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_UNKNOWN)
        val charge = when (status) {
            BatteryManager.BATTERY_STATUS_CHARGING -> ChargeState.CHARGING
            BatteryManager.BATTERY_STATUS_DISCHARGING -> ChargeState.DISCHARGING
            BatteryManager.BATTERY_STATUS_NOT_CHARGING -> ChargeState.NOT_CHARGING
            BatteryManager.BATTERY_STATUS_FULL -> ChargeState.FULL
            else -> ChargeState.UNKNOWN
        }
        // The extra is in tenths of a degree Celsius, so 312 becomes 31.2. Int.MIN_VALUE marks the
        // extra as absent.
        val tempTenths = intent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, Int.MIN_VALUE)
        _battery.value = BatteryReading(
            percent = percent,
            charging = charge,
            temperatureC = if (tempTenths != Int.MIN_VALUE) tempTenths / 10f else null,
            present = intent.getBooleanExtra(BatteryManager.EXTRA_PRESENT, true),
        )
    }

    override fun measure(): JsonObject {
        val b = _battery.value
        return buildJsonObject {
            put("device", deviceId)
            put("state", if (b.percent != null) ProviderState.ONLINE.wire else "UNAVAILABLE")
            // An unknown percent is written as -1. The temperature key is left out entirely when
            // it is null.
            put("percent", b.percent ?: -1)
            put("charging", b.charging.name)
            put("present", b.present)
            b.temperatureC?.let { put("temperature_c", it) }
            put("provider", displayName)
        }
    }

    override fun healthCheck(): Boolean = true
}
