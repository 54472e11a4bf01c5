/*
 * Battery snapshot: nullable percent and temperature, a ChargeState and a presence flag.
 */
package com.daldavex.mobile.runtime.device

data class BatteryReading(val percent: Int?, val charging: ChargeState, val temperatureC: Float?, val present: Boolean)
