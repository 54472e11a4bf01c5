/*
 * Builds each Android provider once and creates the telephony provider with a callback that turns
 * ended calls into notifications. It then registers all eight providers into one registry by
 * chaining register calls. The properties initialize from top to bottom, so onCallEnded must stay
 * above telephony or a null callback would be passed.
 */
package com.daldavex.mobile.runtime.device

import android.content.Context
import com.daldavex.mobile.runtime.Clock
import com.daldavex.mobile.runtime.IdGenerator
import com.daldavex.mobile.runtime.line.AmbientLineClient
import com.daldavex.mobile.runtime.rtc.RtcProvider
import kotlinx.coroutines.CoroutineScope

/**
 * Wires every Android provider and registers them into a [DeviceRegistry].
 * Missed and failed calls are surfaced through [NotificationService].
 */
class AndroidDevices(
    context: Context,
    clock: Clock,
    ids: IdGenerator,
    scope: CoroutineScope,
    notifications: NotificationService,
    rtc: RtcProvider,
    lines: AmbientLineClient,
    enumId: () -> String,
    provisionedLine: () -> String?,
) {
    val battery = AndroidBatteryProvider(context)
    val connectivity = AndroidConnectivityProvider(context)
    val bluetooth = AndroidBluetoothProvider(context)
    val sensors = AndroidSensorProvider(context)
    val haptics = AndroidHapticProvider(context)
    val audio = AndroidAudioProvider(context)
    val messaging = AndroidMessagingProvider()

    /**
     * A MISSED call posts a missed-call notification showing the display name, or the number if
     * there is none. A FAILED call posts a system notification that prefers the detail, then the
     * name, then the number. Any other disposition posts nothing. Both notifications carry the
     * same phone package string.
     */
    private val onCallEnded: (Call) -> Unit = { call ->
        when (call.disposition) {
            CallDisposition.MISSED ->
                notifications.post(
                    NotificationKind.MISSED_CALL,
                    "Missed call",
                    call.displayName ?: call.number,
                    "com.daldavex.phone",
                )
            CallDisposition.FAILED ->
                notifications.post(
                    NotificationKind.SYSTEM,
                    "Call failed",
                    call.detail ?: call.displayName ?: call.number,
                    "com.daldavex.phone",
                )
            else -> Unit
        }
    }

    val telephony = RoomTelephonyProvider(
        rtc,
        lines,
        clock,
        ids,
        scope,
        enumId,
        provisionedLine,
        onCallEnded,
    )

    /**
     * Each register call returns the registry, so the chain ends with every provider added in the
     * order listed.
     */
    val registry: DeviceRegistry = DeviceRegistry()
        .register(battery)
        .register(connectivity)
        .register(bluetooth)
        .register(sensors)
        .register(haptics)
        .register(audio)
        .register(messaging)
        .register(telephony)

    /** Re-enumerate Bluetooth state + audio routes. */
    fun refresh() { bluetooth.refresh(); audio.refreshRoutes() }
}
