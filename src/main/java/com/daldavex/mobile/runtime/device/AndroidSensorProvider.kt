/*
 * Turns accelerometer, proximity and light events into one SensorReading, exposed as a StateFlow
 * and as a JSON reading. attach registers one listener for whichever of the three sensors exist,
 * and each event replaces only its own field of the shared reading through copy. detach
 * unregisters that listener, and measure snapshots the latest reading.
 */
package com.daldavex.mobile.runtime.device

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager

import com.daldavex.mobile.runtime.ProviderState

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

class AndroidSensorProvider(
    private val context: Context,
) : BaseDeviceProvider("sensors", "Android sensors"), SensorProvider {

    /**
     * Starts as portrait, not near and with no light value, so readers see this until the first
     * events arrive.
     */
    private val _sensors = MutableStateFlow(SensorReading(Orientation.PORTRAIT, proximityNear = false, lux = null))
    override val sensors: StateFlow<SensorReading> = _sensors.asStateFlow()

    /**
     * Kept so detach can unregister the same object; a second attach replaces it, so detach then
     * reaches only the latest one.
     */
    private var listener: SensorEventListener? = null

    private fun getManager(): SensorManager? =
        context.getSystemService(Context.SENSOR_SERVICE) as? SensorManager

    override fun healthCheck() = getManager() != null

    override fun attach(): Boolean {
        // Without a SensorManager the provider goes to PROVIDER_ERROR and registers nothing.
        val manager = getManager() ?: run { current = ProviderState.PROVIDER_ERROR; return false }
        val l = object : SensorEventListener {
            override fun onSensorChanged(event: SensorEvent?) {
                if (event == null) return
                when (event.sensor.type) {
                    Sensor.TYPE_ACCELEROMETER -> {
                        val x = event.values[0]
                        val y = event.values[1]
                        // Near-flat readings keep the previous orientation
                        val orientation = when {
                            // Example: x = 3 and y = -2 are both under 4, so the previous
                            // orientation stays; x = 6 and y = 2 give LANDSCAPE_LEFT.
                            Math.abs(x) < 4f && Math.abs(y) < 4f -> _sensors.value.orientation
                            Math.abs(x) > Math.abs(y) -> if (x > 0) Orientation.LANDSCAPE_LEFT else Orientation.LANDSCAPE_RIGHT
                            else -> if (y > 0) Orientation.PORTRAIT else Orientation.PORTRAIT_UPSIDE_DOWN
                        }
                        _sensors.value = _sensors.value.copy(orientation = orientation)
                    }
                    Sensor.TYPE_PROXIMITY -> {
                        // Readings below 5, or below the maximum range when that is smaller, count
                        // as near; many proximity sensors report only zero or their maximum range.
                        _sensors.value = _sensors.value.copy(proximityNear = event.values[0] < minOf(5f, event.sensor.maximumRange))
                    }
                    Sensor.TYPE_LIGHT -> _sensors.value = _sensors.value.copy(lux = event.values[0])
                }
            }
            override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {}
        }
        listener = l
        // Missing sensors are skipped, and the provider still goes ONLINE even when none of the
        // three exist.
        for (type in listOf(Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_PROXIMITY, Sensor.TYPE_LIGHT)) {
            manager.getDefaultSensor(type)?.let {
                manager.registerListener(l, it, SensorManager.SENSOR_DELAY_UI)
            }
        }
        current = ProviderState.ONLINE
        return true
    }

    override fun detach(): Boolean {
        // Any exception from unregistering is swallowed, so detach always clears the listener and
        // returns true.
        listener?.let { l -> runCatching { getManager()?.unregisterListener(l) } }
        listener = null
        current = ProviderState.DETACHED
        return true
    }

    override fun measure(): JsonObject = buildJsonObject {
        val r = _sensors.value
        put("device", deviceId)
        put("state", ProviderState.ONLINE.wire)
        put("orientation", r.orientation.name)
        put("proximity_near", r.proximityNear)
        // A missing light value is written as -1.
        put("lux", r.lux ?: -1f)
        put("provider", displayName)
    }
}
