/*
 * Holds one phone contact, converts it to and from a JSON object with snake_case keys, and derives
 * a short initials label. fromJson requires id and name, while the other fields default to null or
 * false.
 */
package com.daldavex.mobile.runtime.data

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * A local phone contact.
 */
data class Contact(
    val id: String,
    val name: String,
    val number: String?,
    val company: String?,
    val rtcId: String? = null,
    val favourite: Boolean = false,
) {
    val initials: String
        get() {
            // Splitting on single spaces and dropping blanks handles repeated spaces, so "ann  bo
            // lee" gives parts ann, bo and lee and the initials "AL".
            val parts = name.trim().split(" ").filter { it.isNotBlank() }
            return when {
                // An empty or all-blank name yields "?", and a single word yields its first
                // letter, so "bob" becomes "B".
                parts.isEmpty() -> "?"
                parts.size == 1 -> parts[0].take(1).uppercase()
                else -> (parts.first().take(1) + parts.last().take(1)).uppercase()
            }
        }

    fun toJson(): JsonObject = buildJsonObject {
        // Null fields are written as JSON null rather than left out.
        put("id", id); put("name", name); put("number", number)
        put("company", company); put("rtc_id", rtcId); put("favourite", favourite)
    }

    companion object {
        /**
         * The hard casts on id and name throw if either is missing or is not a primitive.
         * favourite is true only for the text "true", ignoring case.
         */
        fun fromJson(o: JsonObject): Contact = Contact(
            id = (o["id"] as JsonPrimitive).content,
            name = (o["name"] as JsonPrimitive).content,
            number = (o["number"] as? JsonPrimitive)?.contentOrNullIfJsonNull(),
            company = (o["company"] as? JsonPrimitive)?.contentOrNullIfJsonNull(),
            rtcId = (o["rtc_id"] as? JsonPrimitive)?.contentOrNullIfJsonNull(),
            favourite = (o["favourite"] as? JsonPrimitive)?.content?.toBoolean() ?: false,
        )
    }
}
