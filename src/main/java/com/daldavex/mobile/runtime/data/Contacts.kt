package com.daldavex.mobile.runtime.data

import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonPrimitive

/** Content of this primitive, or null for a JSON `null` or the literal string "null". */
internal fun JsonPrimitive.contentOrNullIfJsonNull(): String? =
    if (this is JsonNull) null else content.takeIf { it != "null" }
