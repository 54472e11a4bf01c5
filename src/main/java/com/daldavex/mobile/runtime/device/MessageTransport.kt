package com.daldavex.mobile.runtime.device

/** How a message travels — SMS, RTC relay, or full lobby. */
enum class MessageTransport { SMS, RTC, FULLLOBBY }
