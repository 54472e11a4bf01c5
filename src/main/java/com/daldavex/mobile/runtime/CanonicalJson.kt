package com.daldavex.mobile.runtime

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

/**
 * Canonical JSON: object keys sorted recursively, so the same data is always
 * written as the same text. [stringify] adds a single terminal LF.
 */
object CanonicalJson {

    private val format = Json {
        encodeDefaults = true
    }

    /**
     * Array order is kept because it carries meaning; only object keys are reordered, at every
     * depth.
     */
    fun sort(element: JsonElement): JsonElement = when (element) {
        is JsonObject -> JsonObject(
            element.entries.sortedBy { it.key }.associate { it.key to sort(it.value) },
        )
        is JsonArray -> JsonArray(element.map { sort(it) })
        else -> element
    }

    /**
     * Use for whole documents; line gives the same text without the LF, for one record per line.
     */
    fun stringify(element: JsonElement): String = format.encodeToString(JsonElement.serializer(), sort(element)) + "\n"

    fun line(element: JsonElement): String = format.encodeToString(JsonElement.serializer(), sort(element))

    /**
     * Throws if the text is not valid JSON, or if its top level is not an object.
     */
    fun parse(text: String): JsonObject = format.parseToJsonElement(text) as JsonObject
}
