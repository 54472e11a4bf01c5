@file:JvmName("FederationKt")

package com.daldavex.mobile.runtime

/**
 * Pull a string field out of a JSON body by key. Matches `"key"`, skips spaces,
 * tabs and colons, then reads a double-quoted string value. Null when absent or
 * not a non-empty string.
 */
public fun jsonField(body: String?, field: String): String? {
    if (body == null) return null
    val needle = "\"$field\""
    val k = body.indexOf(needle)
    if (k < 0) return null
    var i = k + needle.length
    // Spaces, tabs and colons are skipped in any order, so "key" : "v" and "key":"v" both match.
    while (i < body.length && (body[i] == ' ' || body[i] == ':' || body[i] == '\t')) i++
    if (i >= body.length || body[i] != '"') return null
    val start = i + 1
    val end = body.indexOf('"', start)
    // An empty value, as in "key":"", gives end == start and returns null; escaped quotes are not
    // handled, so a value stops at its first quote.
    if (end <= start) return null
    return body.substring(start, end)
}
