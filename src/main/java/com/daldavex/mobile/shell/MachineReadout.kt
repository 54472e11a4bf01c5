/*
 * Turns a JSON status document into the text the kiosk shows. from() reads the top-level fields
 * and the ambient_network, coupling, MSCAN and performance blocks. It builds one SlotReadout per
 * object-valued MSCAN entry and sorts them by slot id. From those slots it derives the online
 * count and the M0/S0 storage line. A null document yields the shared EMPTY placeholder.
 */
package com.daldavex.mobile.shell

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

/**
 * The kiosk's machine readout, built from a status document.  Fields that
 * are missing from the document read as "UNAVAILABLE".
 */
data class MachineReadout(
    val enumId: String,
    val enumIdState: String,
    val machineModel: String,
    val generation: String,
    val lifecycle: String,
    val health: String,
    val session: String,
    val ambientNetwork: String,
    val ambientNetworkDetail: String,
    /** The peer address reported in the `ambient_network` block, or null
     *  when the block or its `peer` value is absent. */
    val ambientPeer: String?,
    val coupling: String,
    val couplingDetail: String,
    val mscanSummary: String,
    val storageSummary: String,
    val slots: List<SlotReadout>,
    val bootElapsedMs: String,
) {
    /**
     * One install slot's readout.  `headline` is a derived, display only
     * summary line (a byte capacity, a logical processor count, or an
     * interface count); when none of these is reported it falls back to
     * the slot's state.
     */
    data class SlotReadout(
        val slot: String,
        val state: String,
        val provider: String,
        val headline: String,
        val utilisation: Float?,
    )

    /**
     * Holds the EMPTY placeholder, the parser and the private JSON read helpers it uses.
     */
    companion object {
        /** Placeholder shown before the machine has booted. */
        val EMPTY: MachineReadout = MachineReadout(
            enumId = "UNAVAILABLE",
            enumIdState = "UNAVAILABLE",
            machineModel = "UNAVAILABLE",
            generation = "0",
            lifecycle = "OFFLINE",
            health = "OFFLINE",
            session = "UNAVAILABLE",
            ambientNetwork = "UNAVAILABLE",
            ambientNetworkDetail = "the machine has not booted",
            ambientPeer = null,
            coupling = "UNAVAILABLE",
            couplingDetail = "",
            mscanSummary = "UNAVAILABLE",
            storageSummary = "",
            slots = emptyList(),
            bootElapsedMs = "0",
        )

        fun from(doc: JsonObject?): MachineReadout {
            if (doc == null) return EMPTY
            // A block that is absent or not an object becomes null, so its fields take the
            // fallbacks given below.
            val ambient = doc["ambient_network"] as? JsonObject
            val coupling = doc["coupling"] as? JsonObject
            val mscan = doc["MSCAN"] as? JsonObject
            val performance = doc["performance"] as? JsonObject

            // Non-object MSCAN entries are dropped, and a missing MSCAN gives an empty list. Slot
            // ids are sorted as strings, so "M10" sorts before "M2".
            val slots = mscan?.entries?.mapNotNull { (slotId, rawValue) ->
                val slot = rawValue as? JsonObject ?: return@mapNotNull null
                val state = slot.str("state")
                val capacityBytes = slot.longOrNull("capacity_bytes")
                // Threads are kept as raw text, not parsed, so any primitive value shows as
                // "<value> threads".
                val logicalProcessors = slot.rawOrNull("threads")
                val providerCount = slot.rawOrNull("provider_count")
                // A non-numeric percent gives null utilisation; otherwise it becomes a fraction,
                // for example 75 becomes 0.75.
                val utilizationPct = slot.rawOrNull("utilization_percent")?.toFloatOrNull()
                SlotReadout(
                    slot = slotId,
                    state = state,
                    provider = slot.str("provider"),
                    headline = when {
                        // Headline precedence is capacity, then threads, then provider count, then
                        // state. A capacity of zero, a negative capacity or an unparsable capacity
                        // falls through to the next case.
                        capacityBytes != null && capacityBytes > 0L ->
                            gib(capacityBytes)
                        logicalProcessors != null -> "$logicalProcessors threads"
                        // A provider count of exactly "0" is skipped, so the headline falls back
                        // to the state.
                        providerCount != null && providerCount != "0" ->
                            "$providerCount interfaces"
                        else -> state
                    },
                    utilisation = utilizationPct?.let { it / 100f },
                )
            }.orEmpty().sortedBy { it.slot }

            // Only the exact state "ONLINE" counts. For example, 2 online out of 3 parsed slots
            // gives "2 of 3 slots online".
            val online = slots.count { it.state == "ONLINE" }
            // M0 and S0 drive the storage line; either one may be absent.
            val m0 = slots.firstOrNull { it.slot == "M0" }
            val s0 = slots.firstOrNull { it.slot == "S0" }
            return MachineReadout(
                enumId = doc.str("enum_id"),
                enumIdState = doc.str("enum_id_state"),
                machineModel = doc.str("machine_model"),
                generation = doc.str("generation"),
                lifecycle = doc.str("lifecycle_state"),
                health = doc.str("health"),
                session = (doc["session"] as? JsonPrimitive)?.contentOrNull?.take(8) ?: "UNAVAILABLE",
                ambientNetwork = ambient?.str("state") ?: "UNAVAILABLE",
                ambientNetworkDetail = ambient?.str("detail") ?: "not probed",
                ambientPeer = ambient?.get("peer")?.let { (it as? JsonPrimitive)?.contentOrNull },
                coupling = coupling?.str("state") ?: "UNAVAILABLE",
                couplingDetail = coupling?.str("detail").orEmpty(),
                mscanSummary = "$online of ${slots.size} slots online",
                storageSummary = buildString {
                    // If both slots are absent, the storage summary is the empty string.
                    m0?.let { append("M0 ${it.headline}") }
                    s0?.let {
                        // The separator is written only when M0 text already precedes it.
                        if (isNotEmpty()) append("  ·  ")
                        append("S0 ${it.headline}")
                    }
                },
                slots = slots,
                bootElapsedMs = performance?.str("boot_elapsed_ms") ?: "0",
            )
        }

        /**
         * Missing or non-primitive values read as "UNAVAILABLE". A JSON null is a JsonPrimitive
         * whose content is "null", so it reads as "null".
         */
        private fun JsonObject.str(key: String): String =
            (this[key] as? JsonPrimitive)?.content ?: "UNAVAILABLE"

        /**
         * Returns null only when the key is missing or not a primitive.
         */
        private fun JsonObject.rawOrNull(key: String): String? =
            (this[key] as? JsonPrimitive)?.content

        private fun JsonObject.longOrNull(key: String): Long? =
            rawOrNull(key)?.toLongOrNull()

        /**
         * Truncates to two decimals rather than rounding. For example, 1610612736 bytes gives 150
         * hundredths, which prints as "1.50 GiB".
         */
        private fun gib(bytes: Long): String {
            // Integer hundredths of a gibibyte.
            val gibHundredths = bytes * 100 / (1024L * 1024L * 1024L)
            // Pads the fraction to two digits, so 105 hundredths prints as "1.05", not "1.5".
            return "${gibHundredths / 100}.${(gibHundredths % 100).toString().padStart(2, '0')} GiB"
        }
    }
}
