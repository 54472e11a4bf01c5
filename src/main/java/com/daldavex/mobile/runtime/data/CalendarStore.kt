/*
 * Keeps an in-memory list of calendar events sorted by date and then time, loaded once from
 * storage at construction and rewritten in full after each add or remove. Observers read the list
 * through a read-only StateFlow. The on and upcoming queries filter the current snapshot without
 * touching storage.
 */
package com.daldavex.mobile.runtime.data

import com.daldavex.mobile.runtime.CanonicalJson
import com.daldavex.mobile.runtime.Clock
import com.daldavex.mobile.runtime.IdGenerator
import com.daldavex.mobile.runtime.StateStorage
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Local event calendar, persisted as a JSON file in app storage.
 */
class CalendarStore(private val storage: StateStorage, private val clock: Clock, private val ids: IdGenerator) {
    /**
     * Each change assigns a new list rather than mutating this one, so the StateFlow emits the
     * update.
     */
    private val _events = MutableStateFlow<List<CalendarEvent>>(emptyList())
    val events: StateFlow<List<CalendarEvent>> = _events.asStateFlow()

    init {
        val raw = storage.read(FILE)
        if (raw != null) {
            // A file whose root is not an object fails to parse and throws from the constructor; a
            // missing or non-array "events" gives an empty list.
            val list = CanonicalJson.parse(raw)["events"] as? JsonArray
            _events.value = list?.mapNotNull { (it as? JsonObject)?.let(CalendarEvent::fromJson) }
                ?.sortedWith(compareBy({ it.date }, { it.time ?: "" })) ?: emptyList()
        }
    }

    private fun persist() {
        // Each call replaces the whole file with every event plus a fresh timestamp.
        storage.write(FILE, CanonicalJson.stringify(buildJsonObject {
            put("events", buildJsonArray { _events.value.forEach { add(it.toJson()) } })
            put("updated_at", clock.nowUtcIso())
        }))
    }

    fun add(date: String, time: String?, title: String, detail: String? = null): CalendarEvent {
        val event = CalendarEvent(ids.uuid4(), date, time, title.trim(), detail?.trim())
        // Dates and times compare as strings, and a null time sorts as an empty string, so an
        // untimed event comes before a "09:00" event on the same date.
        _events.value = (_events.value + event).sortedWith(compareBy({ it.date }, { it.time ?: "" }))
        persist()
        return event
    }

    fun remove(id: String) {
        // An unknown id leaves the list unchanged but the file is still rewritten.
        _events.value = _events.value.filterNot { it.id == id }
        persist()
    }

    fun on(date: String): List<CalendarEvent> = _events.value.filter { it.date == date }

    /**
     * The list is kept sorted, so take(limit) returns the earliest events on or after fromDate.
     */
    fun upcoming(fromDate: String, limit: Int = 10): List<CalendarEvent> =
        _events.value.filter { it.date >= fromDate }.take(limit)

    companion object { const val FILE = "calendar.json" }
}
