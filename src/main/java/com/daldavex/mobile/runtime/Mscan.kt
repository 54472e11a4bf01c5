package com.daldavex.mobile.runtime

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

// ===========================================================================
// MSCAN — Compute Abstraction Layer
// ===========================================================================

/**
 * Absent-substance slot record: class slots with no attached provider
 * carry state UNAVAILABLE.
 */
fun absentSlot(slot: String, mscanClass: MscanClass): JsonObject = buildJsonObject {
    put("slot", slot)
    // An absent slot has no providers, so the count is 0 and state and provider both read
    // UNAVAILABLE.
    put("provider_count", 0)
    put("state", "UNAVAILABLE")
    put("provider", "UNAVAILABLE")
    // Stores the enum constant name, such as "MEMORY", so it can be parsed back with valueOf.
    put("class", mscanClass.name)
}
