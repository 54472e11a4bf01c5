package com.daldavex.mobile.runtime.device

/** One notification. */
data class AmbientNotification(
    val id: String,
    val kind: NotificationKind,
    val title: String,
    val body: String,
    val appId: String?,
    val urgency: NotificationUrgency,
    val atMs: Long,
    val atIso: String,
    val read: Boolean = false,
)
