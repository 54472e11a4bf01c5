package com.daldavex.mobile.runtime

/**
 * The Mobile Machine Services federation link. Probes two independent peers:
 * the AMBIENT-AVM1 brain, which answers with the `AmbientMachineApi` handshake
 * at [ambientEndpoint], and the peer action bus (evm-action-bus) at
 * [actionBusUrl]. Each probe classifies its peer as CONNECTED, DISCOVERED or
 * UNAVAILABLE.
 *
 * The network sits behind the [NetworkProbe] transport.
 */
public class Federation(
    private val probe: NetworkProbe,
    public val ambientEndpoint: String = DEFAULT_AVM1,
    /** the peer action bus (evm-action-bus). */
    public val actionBusUrl: String = DEFAULT_ACTION_BUS,
) {
    /**
     * Each field maps one-to-one onto a probe branch: connected is true only together with state
     * CONNECTED, and latencyMs is null only for UNAVAILABLE.
     */
    public data class PeerStatus(
        public val connected: Boolean,
        /** CONNECTED, DISCOVERED or UNAVAILABLE. */
        public val state: String,
        val endpoint: String,
        /** human-readable reason — reachability first, brain-ness second. */
        val detail: String,
        /** round-trip to the probed endpoint, null when unreachable. */
        public val latencyMs: Long?,
        /** the peer name from the handshake, when present. */
        public val peer: String?,
    )

    /**
     * Probe the hello endpoint and classify the peer: a transport error is
     * UNAVAILABLE, ONLY a 200 carrying the AmbientMachineApi handshake is
     * CONNECTED, and any other answer is DISCOVERED. Bounded by a 2 s transport
     * timeout.
     */
    public suspend fun probeAmbientNetwork(): PeerStatus {
        /**
         * The 2000 ms timeout is fixed here, unlike probeActionBus, which takes its timeout as a
         * parameter.
         */
        val r = probe.get("${ambientEndpoint}/api/hello", timeoutMs = 2000)

        /**
         * An unreachable peer gives no status or body worth reading, so it returns before any HTTP
         * check and reports the transport error when one was given.
         */
        if (!r.reachable) {
            return PeerStatus(
                connected = false,
                state = UNAVAILABLE,
                endpoint = ambientEndpoint,
                detail = r.error ?: "no route to $ambientEndpoint",
                latencyMs = null,
                peer = null,
            )
        }

        /**
         * Reachable but not verified: a 404, an empty body or a 200 from some other server all
         * land in DISCOVERED, and the timing is still reported.
         */
        if (r.status != 200 || r.body == null || !r.body.contains(AVM1_SIGNATURE)) {
            return PeerStatus(
                connected = false,
                state = DISCOVERED,
                endpoint = ambientEndpoint,
                detail = "HTTP ${r.status} from $ambientEndpoint, but no AmbientMachineApi handshake",
                latencyMs = r.latencyMs,
                peer = null,
            )
        }

        /**
         * Past the checks above, the body is non-null and contains the signature; a missing
         * "machine" field only changes the detail text to "(unnamed)".
         */
        return PeerStatus(
            connected = true,
            state = CONNECTED,
            endpoint = ambientEndpoint,
            detail = "AmbientMachineApi peer ${jsonField(r.body, "machine") ?: "(unnamed)"}",
            latencyMs = r.latencyMs,
            peer = jsonField(r.body, "machine"),
        )
    }

    /**
     * Probe the peer action bus (evm-action-bus) health endpoint. Signature-matched
     * like AVM1: only a 200 carrying the bus signature is CONNECTED.
     */
    public suspend fun probeActionBus(timeoutMs: Long = BUS_REFRESH_TIMEOUT): PeerStatus {
        // Callers pass BUS_BOOT_TIMEOUT or BUS_REFRESH_TIMEOUT; the default equals the refresh
        // value.
        val r = probe.get("${actionBusUrl}/v1/health", timeoutMs = timeoutMs)
        if (!r.reachable) {
            return PeerStatus(
                connected = false,
                state = UNAVAILABLE,
                endpoint = actionBusUrl,
                detail = r.error ?: "no route to $actionBusUrl",
                latencyMs = null,
                peer = null,
            )
        }
        // Same classification as the hello probe: only a 200 whose body contains BUS_SIGNATURE is
        // CONNECTED.
        if (r.status != 200 || r.body == null || !r.body.contains(BUS_SIGNATURE)) {
            return PeerStatus(
                connected = false,
                state = DISCOVERED,
                endpoint = actionBusUrl,
                detail = "HTTP ${r.status} from $actionBusUrl/v1/health, but no evm-action-bus handshake",
                latencyMs = r.latencyMs,
                peer = null,
            )
        }
        // The peer name comes from "enum_id"; when it is absent, peer is null and the detail falls
        // back to "peer".
        return PeerStatus(
            connected = true,
            state = CONNECTED,
            endpoint = actionBusUrl,
            detail = "evm-action-bus, ${jsonField(r.body, "enum_id") ?: "peer"}",
            latencyMs = r.latencyMs,
            peer = jsonField(r.body, "enum_id"),
        )
    }

    /**
     * UNAVAILABLE is not declared here; it is the top-level constant in Lifecycle.kt, shared
     * with the lifecycle wire states.
     */
    public companion object {
        /**
         * AMBIENT-AVM1 endpoint the services layer presents (AmbientMachineApi).
         * Overridden at construction when the brain is reached at another address.
         */
        public const val DEFAULT_AVM1: String = "http://127.0.0.1:8801"

        /** The peer action bus (evm-action-bus). */
        public const val DEFAULT_ACTION_BUS: String = "http://127.0.0.1:8792"

        /** The handshake signature we match on in the hello body. */
        private const val AVM1_SIGNATURE: String = "AmbientMachineApi"

        /** The signature we match on in the action bus health body. */
        private const val BUS_SIGNATURE: String = "evm-action-bus"

        /** Wire states. */
        public const val CONNECTED: String = "CONNECTED"
        public const val DISCOVERED: String = "DISCOVERED"

        /** Action bus health probe timeouts in milliseconds: during boot, and on refresh. */
        public const val BUS_BOOT_TIMEOUT: Long = 1200
        /**
         * The boot probe is kept short so it does not hold up the boot sequence, while a refresh
         * can wait the full 5 s.
         */
        public const val BUS_REFRESH_TIMEOUT: Long = 5000
    }
}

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
