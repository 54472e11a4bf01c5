package com.daldavex.mobile.runtime

/**
 * Provider lifecycle states — the moments a slot provider moves through.
 */
enum class ProviderState {
    /** Slot exists, no provider attached. */
    UNATTACHED,
    ATTACHING,
    ATTACHED,
    ONLINE,
    DEGRADED,
    DETACHING,
    DETACHED,
    /** A provider fault, reported in the survey rather than thrown. */
    PROVIDER_ERROR,
    ;

    /**
     * The wire form is the constant name, so renaming a constant changes what the survey emits.
     */
    val wire: String get() = name
}
