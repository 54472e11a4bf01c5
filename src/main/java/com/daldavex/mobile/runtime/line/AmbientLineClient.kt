package com.daldavex.mobile.runtime.line

import com.daldavex.mobile.runtime.NetworkProbe
import com.daldavex.mobile.runtime.rtc.RtcTicket
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * Thin client for the line service: the arrivals poll (`/calls`), the short-code
 * claim (`/claim`), and the RTC join ticket (`/rtc`). All requests go through
 * `NetworkProbe`; `waiting` is a one-shot poll and the caller owns
 * cadence/cancellation.
 */
class AmbientLineClient(
    private val probe: NetworkProbe,
    val serviceBase: String = DEFAULT_BASE,
) {
    companion object {
        const val DEFAULT_BASE = "https://calls.example/line"
        /** Timeout for the arrivals poll. */
        const val POLL_TIMEOUT_MS = 4_000L
        /** Timeout for the claim and ticket requests. */
        const val TICKET_TIMEOUT_MS = 8_000L
    }

    /** One waiting call. */
    data class Arrival(
        val room: String,
        val from: String,
        val sinceEpochSeconds: Double,
        val participants: Int,
    )

    /** Outcome of a service request: a value, or a refusal reason with optional detail. */
    sealed interface Answer<out T> {
        data class Ok<T>(val value: T) : Answer<T>
        data class No(val reason: String, val detail: String? = null) : Answer<Nothing>
    }

    private val json: Json = Json { ignoreUnknownKeys = true }

    /** One-shot poll for a call waiting on the line for `enumId`. */
    suspend fun waiting(line: String, enumId: String): Answer<Arrival?> {
        // Each value is percent-encoded on its own, so '&' or '=' inside a line or enumId cannot
        // split into extra parameters.
        val url = "$serviceBase/calls?line=${line.encodeQuery()}&enumId=${enumId.encodeQuery()}"
        val resp = probe.get(url, POLL_TIMEOUT_MS)
        if (!resp.reachable) return Answer.No("unreachable", resp.error)
        // A reachable reply that is empty, not a JSON object, or malformed is reported as
        // bad_response rather than thrown.
        val root = resp.body?.parse() ?: return Answer.No("bad_response", "not JSON")
        // A missing, non-boolean or false "ok" all count as a refusal.
        val ok = root["ok"]?.jsonPrimitive?.booleanOrNull() == true
        if (!ok) return Answer.No(root.str("error") ?: "refused")
        // A missing or non-boolean "waiting" means no call is waiting, not an error.
        val waiting = root["waiting"]?.let { runCatching { it.jsonPrimitive.boolean }.getOrNull() } ?: false
        if (!waiting) return Answer.Ok(null)
        // The call is reported only when the flag is true and "call" is an object; otherwise the
        // result is Ok(null).
        val call = root["call"] as? JsonObject ?: return Answer.Ok(null)
        return Answer.Ok(
            Arrival(
                room = root.str("room").orEmpty(),
                from = call.str("from").orEmpty(),
                sinceEpochSeconds = call["since"]?.jsonPrimitive?.content?.toDoubleOrNull() ?: 0.0,
                participants = call["participants"]?.jsonPrimitive?.content?.toIntOrNull() ?: 0,
            ),
        )
    }

    /**
     * Claim the calling line with a short code. `Answer.Ok(true)` = newly claimed;
     * `Ok(false)` = already claimed for this line; `No(reason)` = refused.
     */
    suspend fun claim(line: String, enumId: String, code: String): Answer<Boolean> {
        val url = "$serviceBase/claim?line=${line.encodeQuery()}&enumId=${enumId.encodeQuery()}&code=${code.encodeQuery()}"
        val resp = probe.get(url, TICKET_TIMEOUT_MS)
        if (!resp.reachable) return Answer.No("unreachable", resp.error)
        val root = resp.body?.parse() ?: return Answer.No("bad_response", "not JSON")
        val ok = root["ok"]?.jsonPrimitive?.booleanOrNull() == true
        if (!ok) return Answer.No(root.str("error") ?: "refused", root.str("detail"))
        // Only an explicit true means already claimed, so a missing flag reports a new claim.
        val already = root["already"]?.jsonPrimitive?.booleanOrNull() == true
        return Answer.Ok(!already)
    }

    /**
     * Request an RTC join ticket for a call on the line, or the reason none was issued.
     */
    suspend fun ticket(line: String, enumId: String): Answer<RtcTicket> {
        val url = "$serviceBase/rtc?line=${line.encodeQuery()}&enumId=${enumId.encodeQuery()}"
        val resp = probe.get(url, TICKET_TIMEOUT_MS)
        if (!resp.reachable) return Answer.No("unreachable", resp.error)
        val root = resp.body?.parse() ?: return Answer.No("bad_response", "not JSON")
        val ok = root["ok"]?.jsonPrimitive?.booleanOrNull() == true
        // The HTTP status is kept as detail because this refusal otherwise carries only the error
        // key.
        if (!ok) return Answer.No(root.str("error") ?: "refused", "HTTP ${resp.status}")
        // A ticket is issued only when both token and media URL are present and non-blank.
        val token = root.str("token") ?: return Answer.No("no_token")
        val mediaUrl = root.str("url") ?: return Answer.No("no_media_url")
        return Answer.Ok(
            RtcTicket(
                room = root.str("room").orEmpty(),
                url = mediaUrl,
                identity = root.str("identity") ?: enumId,
                token = token,
                expiresInSeconds = root["expires_in"]?.jsonPrimitive?.content?.toIntOrNull() ?: 3600,
            ),
        )
    }

    private fun String.parse(): JsonObject? {
        val trimmed = trimStart()
        // Arrays, strings and numbers are rejected here, since jsonObject would throw on them.
        if (!trimmed.startsWith("{")) return null
        return runCatching { json.parseToJsonElement(this).jsonObject }.getOrNull()
    }

    /**
     * A blank value counts as absent, and runCatching turns an object or array under the key into
     * null.
     */
    private fun JsonObject.str(key: String): String? =
        runCatching { this[key]?.jsonPrimitive?.content }.getOrNull()?.takeIf { it.isNotBlank() }
}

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
