package com.daldavex.mobile.runtime

import android.os.SystemClock
import java.time.Instant

/**
 * The device's clocks: wall-clock time in ISO-8601 UTC, and monotonic time since boot.
 */
class AndroidClock : Clock {
    /**
     * Wall-clock time can jump when the user or network changes the clock; use elapsedMillis for
     * durations.
     */
    override fun nowUtcIso(): String = Instant.now().toString()

    /**
     * Monotonic since boot and keeps counting through deep sleep.
     */
    override fun elapsedMillis(): Long = SystemClock.elapsedRealtime()
}
