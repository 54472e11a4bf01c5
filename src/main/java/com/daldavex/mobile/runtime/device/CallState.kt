package com.daldavex.mobile.runtime.device

/**
 * Where a call is in its lifetime.
 */
enum class CallState {
    /**
     * Outbound only, before the remote end is ringing.
     */
    DIALLING,
    RINGING,
    INCOMING,
    ACTIVE,
    HELD,
    ENDED,
    ;

    /** The wire spelling. */
    val wire: String get() = name

    /**
     * HELD counts as live as well as ACTIVE.
     */
    val isLive: Boolean get() = this != ENDED
}
