/*
 * Immutable sensor snapshot: orientation, proximity flag and optional ambient light.
 */
package com.daldavex.mobile.runtime.device

data class SensorReading(
    val orientation: Orientation,
    val proximityNear: Boolean,
    val lux: Float?,
)
