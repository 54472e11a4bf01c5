package com.daldavex.mobile.runtime.device

/** What a notification is for. */
enum class NotificationKind { MISSED_CALL, MESSAGE, SYSTEM, BATTERY, NETWORK, APPLICATION }
