@file:JvmName("AmbientLineClientKt")

package com.daldavex.mobile.runtime.line

import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.boolean

// UTF-8 percent-encoding of a query parameter value.
internal fun String.encodeQuery(): String = buildString {
    // Encoding works byte by byte, so "é" (UTF-8 C3 A9) becomes "%C3%A9" and a space becomes
    // "%20".
    for (b in this@encodeQuery.encodeToByteArray()) {
        val c = b.toInt().toChar()
        // b >= 0 keeps bytes of multi-byte characters from matching, so every byte of a non-ASCII
        // character is escaped.
        if ((c in 'A'..'Z' || c in 'a'..'z' || c in '0'..'9') && b >= 0 || c == '-' || c == '_' || c == '.' || c == '~') {
            append(c)
        } else {
            append('%')
            // Masking with 0xF gives the high hex digit even for negative bytes, such as -61
            // giving "C".
            append(((b.toInt() shr 4) and 0xF).toString(16).uppercase())
            append((b.toInt() and 0xF).toString(16).uppercase())
        }
    }
}

/** The primitive read as a boolean, or null if it cannot be read as one. */
internal fun JsonPrimitive.booleanOrNull(): Boolean? = runCatching { boolean }.getOrNull()
