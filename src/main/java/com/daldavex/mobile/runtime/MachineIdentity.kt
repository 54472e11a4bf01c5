package com.daldavex.mobile.runtime

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Machine identity record: stable machine_id, eVM version, model,
 * generation and the ENUM register slot. machine_id is never derived
 * from user or device identifiers — it is a random UUID.
 */
data class MachineIdentity(
    val machineId: String,
    val machineModel: String,
    val version: String,
    val generation: Int,
    val createdAt: String,
    /** ENUM register slot id (LOCAL until the ENUM Register ratifies). */
    val enumId: String,
    val enumIdState: String,
) {
    /**
     * Keys here must match those read back in fromJson, so a record written by toJson always
     * round-trips.
     */
    fun toJson(): JsonObject = buildJsonObject {
        put("machine_id", machineId)
        put("machine_model", machineModel)
        put("version", version)
        put("generation", generation)
        put("created_at", createdAt)
        put("enum_id", enumId)
        put("enum_id_state", enumIdState)
    }

    companion object {
        const val MODEL = "Ambient eVM Mobile"
        const val VERSION = "1.0.0-dev"
        const val ENUM_LOCAL = "LOCAL"
        const val ENUM_RATIFIED = "RATIFIED"

        /**
         * Only enum_id_state falls back (to LOCAL) when absent; every other missing or malformed
         * field throws through str/int.
         */
        fun fromJson(o: JsonObject): MachineIdentity = MachineIdentity(
            machineId = o.str("machine_id"),
            machineModel = o.str("machine_model"),
            version = o.str("version"),
            generation = o.int("generation"),
            createdAt = o.str("created_at"),
            enumId = o.str("enum_id"),
            enumIdState = o.strOrNull("enum_id_state") ?: ENUM_LOCAL,
        )

        fun mint(clock: Clock, ids: IdGenerator): MachineIdentity {
            // The prefix is stripped again below to derive enumId, so both must use the same
            // literal.
            val machineId = "evm-mobile-${ids.uuid4()}"
            // Every freshly minted identity starts at generation 0 in LOCAL state. Example: UUID
            // a1b2c3d4-e5f6-... gives enumId ENUM-MOB-A1B2C3D4E5F6, the first 12 hex digits with
            // dashes removed.
            return MachineIdentity(
                machineId = machineId,
                machineModel = MODEL,
                version = VERSION,
                generation = 0,
                createdAt = clock.nowUtcIso(),
                // Deterministic LOCAL enum reference derived from the
                // machine's UUID.
                enumId = "ENUM-MOB-" + machineId.removePrefix("evm-mobile-")
                    .replace("-", "").take(12).uppercase(),
                enumIdState = ENUM_LOCAL,
            )
        }
    }
}
