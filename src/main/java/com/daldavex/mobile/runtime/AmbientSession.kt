/*
 * Holds one session record and converts it to and from a snake_case JSON object. toJson writes the
 * state by its wire form and writes a null lastUnlockAt as JSON null. fromJson reads these fields
 * back and uses LOCKED when no state is present.
 */
package com.daldavex.mobile.runtime

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** One session and its JSON form. */
data class AmbientSession(
    val siloId: String,
    val displayName: String,
    val state: SessionState,
    val startedAt: String,
    val lastUnlockAt: String?,
) {
    fun toJson(): JsonObject = buildJsonObject {
        put("silo_id", siloId)
        put("display_name", displayName)
        put("state", state.wire)
        put("started_at", startedAt)
        put("last_unlock_at", lastUnlockAt)
    }

    companion object {
        /**
         * valueOf throws IllegalArgumentException when the stored state string matches no constant
         * name.
         */
        fun fromJson(o: JsonObject): AmbientSession = AmbientSession(
            siloId = o.str("silo_id"),
            displayName = o.str("display_name"),
            state = SessionState.valueOf(o.strOrNull("state") ?: SessionState.LOCKED.wire),
            startedAt = o.str("started_at"),
            lastUnlockAt = o.strOrNull("last_unlock_at"),
        )
    }
}
