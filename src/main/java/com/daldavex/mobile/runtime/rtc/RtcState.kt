package com.daldavex.mobile.runtime.rtc

/** Where the voice leg is. */
enum class RtcState {
    IDLE,        // nothing joined yet
    /**
     * Moves to CONNECTED, or to FAILED if the leg can't come up.
     */
    CONNECTING,
    CONNECTED,
    FAILED,      // a leg fell over; see RtcProvider.failure
    CLOSED,      // left
}
