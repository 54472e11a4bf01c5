package com.daldavex.mobile.runtime

/**
 * Wall-clock time as an ISO UTC string, and monotonic elapsed time in milliseconds.
 */
interface Clock {
    fun nowUtcIso(): String
    /**
     * Monotonic, so differences stay valid across wall-clock changes; it is not a time of day.
     */
    fun elapsedMillis(): Long
}
