package com.daldavex.mobile.runtime.device

/** Charge states the model distinguishes. */
enum class ChargeState {
    /**
     * Not plugged in.
     */
    DISCHARGING,

    /** Plugged in and actually drawing charge. */
    CHARGING,
    /**
     * Full charge reached.
     */
    FULL,

    /** Plugged in but not charging. */
    NOT_CHARGING,
    /**
     * Charge state could not be determined.
     */
    UNKNOWN,
}
