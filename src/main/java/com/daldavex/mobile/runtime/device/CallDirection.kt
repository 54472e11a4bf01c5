package com.daldavex.mobile.runtime.device

/** Which way a call went. */
enum class CallDirection { INBOUND, OUTBOUND }
