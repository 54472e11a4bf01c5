/*
 * Tracks which audio output routes the device offers and switches call audio between earpiece,
 * speaker, wired headset and Bluetooth through AudioManager. The reading lives in a StateFlow that
 * starts with only earpiece and speaker available. refreshRoutes rebuilds the route list and
 * voice-call volume from the connected output devices, and attach runs it before marking the
 * provider online. setRoute accepts only routes found by the last refresh, so Bluetooth or wired
 * routes become selectable only after refreshRoutes has seen those devices. measure reports the
 * cached reading without querying the hardware.
 */
package com.daldavex.mobile.runtime.device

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

class AndroidAudioProvider(
    private val context: Context,
) : BaseDeviceProvider("audio", "Android audio"), AudioProvider {
    private val _audio = MutableStateFlow(
        AudioReading(AudioRoute.EARPIECE, listOf(AudioRoute.EARPIECE, AudioRoute.SPEAKER), false, null),
    )
    override val audio: StateFlow<AudioReading> = _audio.asStateFlow()

    private fun manager(): AudioManager? =
        context.getSystemService(Context.AUDIO_SERVICE) as? AudioManager

    override fun healthCheck(): Boolean = manager() != null

    override fun attach(): Boolean {
        refreshRoutes()
        current = ProviderState.ONLINE
        return true
    }

    override fun detach(): Boolean {
        current = ProviderState.DETACHED
        return true
    }

    /** Recompute the available routes from what is actually connected. */
    fun refreshRoutes() {
        val am = manager() ?: return
        // If getDevices throws or returns null, the list is treated as empty, which leaves only
        // earpiece and speaker.
        val out = runCatching { am.getDevices(AudioManager.GET_DEVICES_OUTPUTS) }.getOrNull() ?: emptyArray()
        val routes = buildList {
            add(AudioRoute.EARPIECE)
            add(AudioRoute.SPEAKER)
            if (out.any { it.type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO || it.type == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP }) {
                add(AudioRoute.BLUETOOTH)
            }
            if (out.any { it.type == AudioDeviceInfo.TYPE_WIRED_HEADPHONES || it.type == AudioDeviceInfo.TYPE_WIRED_HEADSET }) {
                add(AudioRoute.WIRED_HEADSET)
            }
        }
        // Volume is scaled to 0..1 on the voice-call stream. For example, 3 of a maximum 6 gives
        // 0.5, and a failed or zero maximum gives null.
        val maxVol = runCatching { am.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL) }.getOrNull() ?: 0
        val curVol = runCatching { am.getStreamVolume(AudioManager.STREAM_VOICE_CALL) }.getOrNull() ?: 0
        // copy keeps the current route even if that route has dropped out of the new list.
        _audio.value = _audio.value.copy(
            availableRoutes = routes,
            volume = if (maxVol > 0) curVol.toFloat() / maxVol else null,
        )
    }

    override fun setRoute(route: AudioRoute): Boolean {
        val am = manager() ?: return false
        // Routes missing from the last refresh are refused before any AudioManager call is made.
        if (route !in _audio.value.availableRoutes) return false
        // An exception from any AudioManager call returns false and leaves the stored route
        // unchanged, because the copy below runs only after the when succeeds.
        return runCatching {
            when (route) {
                AudioRoute.SPEAKER -> {
                    am.isSpeakerphoneOn = true
                    // Leaving Bluetooth shuts down any active SCO link, and stopSco does nothing
                    // if SCO is already off.
                    stopSco(am)
                }
                AudioRoute.EARPIECE -> {
                    am.isSpeakerphoneOn = false
                    stopSco(am)
                }
                AudioRoute.WIRED_HEADSET -> {
                    am.isSpeakerphoneOn = false
                    stopSco(am)
                }
                AudioRoute.BLUETOOTH -> {
                    am.isSpeakerphoneOn = false
                    am.startBluetoothSco()
                    am.isBluetoothScoOn = true
                }
            }
            _audio.value = _audio.value.copy(route = route)
            true
        }.getOrDefault(false)
    }

    private fun stopSco(am: AudioManager) {
        if (am.isBluetoothScoOn) {
            am.isBluetoothScoOn = false
            am.stopBluetoothSco()
        }
    }

    override fun measure(): JsonObject {
        val a = _audio.value
        return buildJsonObject {
            put("device", deviceId)
            // State is always written as online, whatever the provider's current state is.
            put("state", ProviderState.ONLINE.wire)
            put("route", a.route.name)
            put("routes", a.availableRoutes.joinToString(",") { it.name })
            // A null volume is written as -1.
            put("volume", a.volume ?: -1f)
            put("provider", displayName)
        }
    }
}
