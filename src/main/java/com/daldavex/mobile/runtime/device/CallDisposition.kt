package com.daldavex.mobile.runtime.device

/** How a call *ended*. */
enum class CallDisposition {
    /** Connected, then ended normally — from either end. */
    COMPLETED,

    /** Never connected and the caller gave up — an incoming that stopped ringing, unanswered. */
    MISSED,

    /** An incoming we declined before it connected. */
    REJECTED,

    /** Never connected and the callee line was busy. */
    BUSY,

    /** The call never connected for some other failure ([Call.detail] says why). */
    FAILED,

    /** Never connected and it was us who gave up — an outgoing dial the user hung up early. */
    CANCELLED,
}
