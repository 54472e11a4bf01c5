/*
 * Plays short one-shot vibrations for four haptic kinds and reports whether a vibrator exists. The
 * vibrator is looked up on every call, through VibratorManager on S and later and through the
 * deprecated service before that. play records the haptic before looking for a vibrator, so
 * lastPlayed updates even on devices without one. measure reports that value.
 */
package com.daldavex.mobile.runtime.device

import android.content.Context
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import com.daldavex.mobile.runtime.ProviderState
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

class AndroidHapticProvider(private val context: Context) :
    BaseDeviceProvider("haptics", "Android vibrator"), HapticProvider {

    private val _lastPlayed = MutableStateFlow<Haptic?>(null)
    val lastPlayed: StateFlow<Haptic?> = _lastPlayed.asStateFlow()

    private fun vibrator(): Vibrator? =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            (context.getSystemService(Context.VIBRATOR_MANAGER_SERVICE) as? VibratorManager)
                ?.defaultVibrator
        } else {
            @Suppress("DEPRECATION")
            context.getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator
        }

    override fun healthCheck(): Boolean = vibrator()?.hasVibrator() == true

    override fun play(haptic: Haptic) {
        _lastPlayed.value = haptic
        val vib = vibrator() ?: return
        // Each kind maps to a fixed duration, from 10 ms for TICK up to 80 ms for ERROR.
        val ms = when (haptic) {
            Haptic.TICK -> 10L
            Haptic.CLICK -> 20L
            Haptic.THUD -> 40L
            Haptic.ERROR -> 80L
        }
        // Vibration errors are swallowed, so play does not throw here.
        runCatching {
            vib.vibrate(VibrationEffect.createOneShot(ms, VibrationEffect.DEFAULT_AMPLITUDE))
        }
    }

    override fun measure(): JsonObject {
        return buildJsonObject {
            put("device", deviceId)
            put("state", if (healthCheck()) ProviderState.ONLINE.wire else "UNAVAILABLE")
            put("has_vibrator", vibrator()?.hasVibrator() ?: false)
            // Reads UNKNOWN until play has been called at least once.
            put("last", _lastPlayed.value?.name ?: "UNKNOWN")
            put("provider", displayName)
        }
    }
}
