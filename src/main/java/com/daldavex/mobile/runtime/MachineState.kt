/*
 * Typed readers over JSON objects: str and int throw an error naming the key, while strOrNull, obj
 * and arr return null for an absent or mismatched value.
 */
package com.daldavex.mobile.runtime

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/** Typed accessors over JSON state objects. */
fun JsonObject.str(key: String): String =
    (this[key] as? JsonPrimitive)?.content ?: error("missing string field '$key'")

fun JsonObject.strOrNull(key: String): String? = (this[key] as? JsonPrimitive)?.content

/**
 * Content that is not a whole Int, such as "3.0", also raises the missing-field error.
 */
fun JsonObject.int(key: String): Int =
    (this[key] as? JsonPrimitive)?.content?.toIntOrNull()
        ?: error("missing int field '$key'")

fun JsonObject.obj(key: String): JsonObject? = this[key] as? JsonObject
fun JsonObject.arr(key: String): JsonArray? = this[key] as? JsonArray
