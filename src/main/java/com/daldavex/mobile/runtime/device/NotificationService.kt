/*
 * Keeps a bounded, newest-first notification list exposed as a StateFlow and journals each post as
 * one canonical JSON line. Marking read, dismissing and clearing replace the list without
 * journaling.
 */
package com.daldavex.mobile.runtime.device

import com.daldavex.mobile.runtime.CanonicalJson
import com.daldavex.mobile.runtime.Clock
import com.daldavex.mobile.runtime.IdGenerator
import com.daldavex.mobile.runtime.StateStorage

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * The Ambient notification store. Newest-first, bounded, journaled.
 */
class NotificationService(
    private val storage: StateStorage,
    private val clock: Clock,
    private val ids: IdGenerator,
) {
    private val _items = MutableStateFlow<List<AmbientNotification>>(emptyList())
    val items: StateFlow<List<AmbientNotification>> = _items.asStateFlow()

    /**
     * Builds, prepends and journals a notification; with 64 already held, a new post makes 65 and
     * take drops the oldest.
     */
    fun post(
        kind: NotificationKind,
        title: String,
        body: String,
        appId: String? = null,
        urgency: NotificationUrgency = NotificationUrgency.DEFAULT,
    ): AmbientNotification {
        // atMs comes from the elapsed clock and atIso from UTC wall time; only atIso is journaled.
        val notification = AmbientNotification(
            id = ids.uuid4(),
            kind = kind,
            title = title,
            body = body,
            appId = appId,
            urgency = urgency,
            atMs = clock.elapsedMillis(),
            atIso = clock.nowUtcIso(),
        )
        // Newest-first, bounded — the panel is a recency list.
        _items.value = (listOf(notification) + _items.value).take(WINDOW)
        // The journal line leaves out the body and the notification id.
        storage.appendJournal(
            JOURNAL,
            CanonicalJson.line(
                buildJsonObject {
                    put("event", "NOTIFICATION_POSTED")
                    put("at", notification.atIso)
                    put("kind", kind.name)
                    put("title", title)
                    put("urgency", urgency.name)
                    // The app_id key is omitted, not written as null, when appId is null.
                    appId?.let { put("app_id", it) }
                },
            ),
        )
        return notification
    }

    fun markAllRead() {
        _items.value = _items.value.map { it.copy(read = true) }
    }

    fun dismiss(id: String) {
        // An unknown id leaves the list unchanged.
        _items.value = _items.value.filterNot { it.id == id }
    }

    fun clear() {
        _items.value = emptyList()
    }

    /**
     * Recomputed from the current list on each read.
     */
    val unreadCount: Int get() = _items.value.count { !it.read }

    companion object {
        const val JOURNAL = "notifications"
        /**
         * Cap on retained notifications, applied on post.
         */
        const val WINDOW = 64
    }
}
