package com.daldavex.mobile.runtime.device

/**
 * Everything we know about one phone call.
 *
 * @property id stable session key for the call.
 * @property startedAtMs epoch-ms the call began.
 * @property connectedAtMs epoch-ms it went ACTIVE, or `null` if it never did.
 * @property endedAtMs epoch-ms it ended, or `null` while still live.
 * @property disposition how a call *ended*, or `null` while still live.
 * @property dtmf every key pressed this session, in order.
 * @property detail human-readable cause for a remote-ended call, else `null`.
 */
data class Call(
    val id: String,
    val number: String,
    val displayName: String?,
    val direction: CallDirection,
    val state: CallState,
    val startedAtMs: Long,
    val connectedAtMs: Long? = null,
    val endedAtMs: Long? = null,
    val disposition: CallDisposition? = null,
    val muted: Boolean = false,
    val route: AudioRoute = AudioRoute.EARPIECE,
    val dtmf: String = "",
    val detail: String? = null,
    val externalId: String? = null,
) {
    /** Connected duration in millis — `0` if the call never connected. */
    fun durationMs(nowMs: Long): Long {
        // A call that never connected has no talk time, even after it ends.
        val connected = connectedAtMs ?: return 0L
        // While live, the duration runs to nowMs; e.g. connected at 1000, now 4500, gives 3500.
        val end = endedAtMs ?: nowMs
        return end - connected
    }

    /**
     * Delegates to the state, so only ENDED counts as not live.
     */
    val isLive: Boolean get() = state.isLive
}
