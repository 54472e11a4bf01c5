package com.daldavex.mobile.runtime.device

/** Haptic feedback. Play-only. */
interface HapticProvider : DeviceProvider {
    /**
     * Fire-and-forget; returns nothing to signal success.
     */
    fun play(haptic: Haptic)
}
