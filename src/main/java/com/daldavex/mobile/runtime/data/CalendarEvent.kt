package com.daldavex.mobile.runtime.data

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * One local calendar event. [date] is ISO yyyy-MM-dd; [time] is HH:mm, or null for all day.
 */
data class CalendarEvent(
    val id: String,
    val date: String,
    val time: String?,
    val title: String,
    val detail: String?,
) {
    /**
     * A null time or detail is written as JSON null rather than left out. fromJson reads it back
     * as null, e.g. an all-day event has "time": null.
     */
    fun toJson(): JsonObject = buildJsonObject {
        put("id", id); put("date", date); put("time", time)
        put("title", title); put("detail", detail)
    }

    companion object {
        /** Missing "id", "date" or "title" fails the cast and throws; absent optional fields are null. */
        fun fromJson(o: JsonObject): CalendarEvent = CalendarEvent(
            id = (o["id"] as JsonPrimitive).content,
            date = (o["date"] as JsonPrimitive).content,
            time = (o["time"] as? JsonPrimitive)?.contentOrNullIfJsonNull(),
            title = (o["title"] as JsonPrimitive).content,
            detail = (o["detail"] as? JsonPrimitive)?.contentOrNullIfJsonNull(),
        )
    }
}
