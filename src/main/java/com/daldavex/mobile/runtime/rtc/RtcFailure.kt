package com.daldavex.mobile.runtime.rtc

/** Why the call leg fell over. [reason] is a stable code; [detail] is optional text. */
data class RtcFailure(
    val reason: String,
    val detail: String? = null,
)
