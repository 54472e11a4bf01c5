package com.daldavex.mobile.runtime.device

import com.daldavex.mobile.runtime.Clock
import com.daldavex.mobile.runtime.IdGenerator
import com.daldavex.mobile.runtime.ProviderState
import com.daldavex.mobile.runtime.line.AmbientLineClient
import com.daldavex.mobile.runtime.rtc.RtcProvider
import com.daldavex.mobile.runtime.rtc.RtcState
import java.time.Instant
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Telephony carried over the Ambient LiveKit room.
 *
 * Inbound calls are discovered by asking the line authority who is waiting for
 * this device, then answered for a fresh ticket and joined. Outbound calls are
 * NOT routed into the room: the authority has no SIP trunk, so the call fails
 * instead of ringing.
 *
 * This provider only turns Ambient's facts (a ticket was granted, the room is
 * empty) into [CallMachine] events.
 */
class RoomTelephonyProvider(
    private val rtc: RtcProvider,
    private val lines: AmbientLineClient,
    private val clock: Clock,
    private val ids: IdGenerator,
    private val scope: CoroutineScope,
    private val enumId: () -> String,
    private val provisionedLine: () -> String?,
    private val onCallEnded: (Call) -> Unit = {},
) : BaseDeviceProvider("telephony", "Ambient Line"), TelephonyProvider {

    private val _calls = MutableStateFlow<List<Call>>(emptyList())
    override val calls: StateFlow<List<Call>> = _calls.asStateFlow()
    private val _active = MutableStateFlow<Call?>(null)
    override val active: StateFlow<Call?> = _active.asStateFlow()

    /** Plain-English reason for whatever last failed. */
    private val _detail = MutableStateFlow<String?>(null)
    val detail: StateFlow<String?> = _detail.asStateFlow()

    /** What this device is wired to. */
    override val line: String?
        get() = provisionedLine()

    private var watcher: Job? = null
    private var peerWatcher: Job? = null

    override fun attach(): Boolean {
        // Nothing binds to the OS here: attach only starts looking for rings.
        current = ProviderState.ONLINE
        startWatching()
        return true
    }

    override fun detach(): Boolean {
        stopWatching()
        current = ProviderState.DETACHED
        return true
    }

    fun startWatching() {
        // A second start while the poll is running is a no-op, which keeps just one poll loop and
        // one peer collector.
        if (watcher?.isActive == true) return
        watcher = scope.launch {
            while (isActive) {
                val line = provisionedLine()
                if (!line.isNullOrBlank()) {
                    when (val answer = lines.waiting(line, enumId())) {
                        is AmbientLineClient.Answer.Ok -> {
                            _detail.value = null
                            val arrival = answer.value
                            // The authority is asked every poll, so an empty answer repeats while
                            // nobody waits; onRoomEmpty must stay harmless when there is no active
                            // call or it is already ended.
                            if (arrival != null) onArrival(arrival) else onRoomEmpty()
                        }
                        is AmbientLineClient.Answer.No -> _detail.value =
                            listOfNotNull(answer.reason, answer.detail).joinToString(" — ")
                    }
                }
                delay(RING_POLL_MS)
            }
        }
        // An active call ends once no SIP participant remains in the room.
        peerWatcher = scope.launch {
            rtc.peers.collect { members ->
                val call = _active.value ?: return@collect
                // Peers are ignored until the call is answered, so an empty room during ringing
                // does not end it here; the ring poll reports that case as MISSED.
                if (call.state != CallState.ACTIVE) return@collect
                // Only SIP participants count: this device's own presence in the room does not
                // keep the call up.
                if (members.none { it.isSip }) {
                    finish(call, CallEvent.RemoteEnded(CallDisposition.COMPLETED, "far end left"))
                }
            }
        }
    }

    // Both jobs are cancelled and cleared, so a later startWatching launches fresh ones.
    fun stopWatching() { watcher?.cancel(); watcher = null; peerWatcher?.cancel(); peerWatcher = null }

    private fun onArrival(arrival: AmbientLineClient.Arrival) {
        // One call at a time: a ring while a call is live is ignored.
        if (_active.value?.isLive == true) return
        val call = Call(
            id = ids.uuid4(),
            number = arrival.from.ifBlank { UNKNOWN_CALLER },
            displayName = null,
            direction = CallDirection.INBOUND,
            state = CallState.INCOMING,
            startedAtMs = Instant.parse(clock.nowUtcIso()).toEpochMilli(),
            externalId = "room ${arrival.room}",
        )
        _calls.value = _calls.value + call
        _active.value = call
    }

    private fun onRoomEmpty() {
        val call = _active.value ?: return
        // Nobody waiting any more: the caller left, or the far end did.
        when (call.state) {
            CallState.INCOMING -> finish(call, CallEvent.RemoteEnded(CallDisposition.MISSED, "caller left"))
            CallState.ACTIVE, CallState.HELD ->
                finish(call, CallEvent.RemoteEnded(CallDisposition.COMPLETED, "far end left"))
            else -> Unit
        }
    }

    override suspend fun answer(callId: String) {
        val call = find(callId) ?: return
        if (call.state != CallState.INCOMING) return
        // A null line ends the call as FAILED before any ticket is requested.
        val line = provisionedLine() ?: return finish(
            call, CallEvent.RemoteEnded(CallDisposition.FAILED, "no line provisioned"),
        )
        val ticket = when (val granted = lines.ticket(line, enumId())) {
            is AmbientLineClient.Answer.No -> {
                _detail.value = listOfNotNull(granted.reason, granted.detail).joinToString(" — ")
                return finish(call, CallEvent.RemoteEnded(CallDisposition.FAILED, granted.reason))
            }
            is AmbientLineClient.Answer.Ok -> granted.value
        }
        // On a refused join the reason comes from the provider's last failure; if that is null,
        // detail becomes an empty string and the disposition reason is "join failed".
        if (!rtc.join(ticket)) {
            val failure = rtc.failure.value
            _detail.value = listOfNotNull(failure?.reason, failure?.detail).joinToString(" — ")
            return finish(call, CallEvent.RemoteEnded(CallDisposition.FAILED, failure?.reason ?: "join failed"))
        }
        // Answered is applied only after the room is joined, so an ACTIVE call always has a joined
        // room.
        apply(call, CallEvent.Answered)
    }

    override suspend fun dial(number: String, displayName: String?): Call {
        // There is no SIP trunk on the authority, so there is no real
        // destination. Refuse rather than pretend to dial.
        val call = Call(
            id = ids.uuid4(),
            number = number,
            displayName = displayName,
            direction = CallDirection.OUTBOUND,
            state = CallState.DIALLING,
            startedAtMs = Instant.parse(clock.nowUtcIso()).toEpochMilli(),
            externalId = "outbound trunk not provisioned",
        )
        _calls.value = _calls.value + call
        _active.value = call
        _detail.value = "outbound needs a SIP trunk on the line authority"
        finish(call, CallEvent.RemoteEnded(CallDisposition.FAILED, "outbound not provisioned"))
        // finish() clears _active once the call is no longer live, so the terminal call is read
        // back from the list; it is the dialling call only if the machine refused the transition.
        return _calls.value.first { it.id == call.id }
    }

    override suspend fun hangUp(callId: String) {
        val call = find(callId) ?: return
        // The room is left before the transition, whether the call was ringing or active.
        rtc.leave()
        finish(
            call,
            CallEvent.HungUp(
                if (call.state == CallState.INCOMING) CallDisposition.REJECTED else CallDisposition.COMPLETED,
            ),
        )
    }

    override suspend fun setMuted(callId: String, muted: Boolean) {
        val call = find(callId) ?: return
        // Muting and holding both act on the microphone, which is on only while the call is
        // neither muted nor held.
        rtc.setMicrophoneEnabled(!muted && call.state != CallState.HELD)
        apply(call, CallEvent.Muted(muted))
    }

    override suspend fun setHeld(callId: String, held: Boolean) {
        val call = find(callId) ?: return
        rtc.setMicrophoneEnabled(!held && !call.muted)
        apply(call, CallEvent.Held(held))
    }

    override suspend fun setRoute(callId: String, route: AudioRoute) {
        val call = find(callId) ?: return
        if (!rtc.setAudioRoute(route)) {
            _detail.value = "this machine cannot choose its audio output"
            // Leave the call untouched when the route is refused.
            return
        }
        apply(call, CallEvent.Routed(route))
    }

    override suspend fun sendDtmf(callId: String, digit: Char) {
        val call = find(callId) ?: return
        // A tone the room could not send is not recorded on the call.
        if (!rtc.sendDtmf(digit)) {
            _detail.value = "could not send tone"
            return
        }
        apply(call, CallEvent.Dtmf(digit))
    }

    // Only live calls can be found, so every command on an ended call returns without effect.
    private fun find(callId: String): Call? =
        _calls.value.firstOrNull { it.id == callId && it.isLive }

    private fun apply(call: Call, event: CallEvent) {
        // A transition the machine rejects is dropped silently and the call stays unchanged.
        runCatching { CallMachine.transition(call, event, clock.elapsedMillis()) }
            .onSuccess { replace(it) }
    }

    /** A transition the machine refuses is dropped rather than thrown. */
    private fun finish(call: Call, event: CallEvent) {
        // A refused transition leaves the call as it was and skips onCallEnded, so a second
        // hang-up or a repeated empty room on an already ended call has no effect.
        runCatching { CallMachine.transition(call, event, clock.elapsedMillis()) }
            .onSuccess {
                replace(it)
                // onCallEnded fires only when the transition actually produced a terminal call,
                // once per accepted ending. A remote ending also leaves the room, as hangUp does.
                if (!it.isLive) {
                    if (event is CallEvent.RemoteEnded) scope.launch { rtc.leave() }
                    onCallEnded(it)
                }
            }
    }

    private fun replace(next: Call) {
        _calls.value = _calls.value.map { if (it.id == next.id) next else it }
        // _active holds only a live call, so after an ending it becomes null and the next ring can
        // be taken.
        _active.value = next.takeIf { it.isLive }
    }

    override fun measure(): JsonObject = buildJsonObject {
        put("device", deviceId)
        put("transport", "livekit-room")
        put("line", provisionedLine() ?: UNASSIGNED)
        put("rtc", rtc.state.value.name)
        put("peers", rtc.peers.value.size)
        put("microphone", rtc.microphoneEnabled.value)
        put("connected", rtc.state.value == RtcState.CONNECTED)
    }

    override fun healthCheck(): Boolean = true

    private companion object {
        /**
         * Rings are discovered at most this late: a caller can wait up to two seconds before the
         * call appears.
         */
        const val RING_POLL_MS = 2_000L
        const val UNASSIGNED = "unassigned"
        const val UNKNOWN_CALLER = "unknown"
    }
}
