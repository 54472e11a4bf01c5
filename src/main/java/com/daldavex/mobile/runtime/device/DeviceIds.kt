/*
 * Compile-time string constants for eight device ids, each the lowercase form of its name.
 */
package com.daldavex.mobile.runtime.device

object DeviceIds {
    const val BATTERY = "battery"
    const val CONNECTIVITY = "connectivity"
    const val AUDIO = "audio"
    const val SENSORS = "sensors"
    const val HAPTICS = "haptics"
    const val MESSAGING = "messaging"
    const val TELEPHONY = "telephony"
    const val BLUETOOTH = "bluetooth"
}
