/*
 * Keeps the mobile machine's lifecycle as one JSON snapshot in storage, plus an append-only event
 * journal, and moves it between OFFLINE, BOOTING, ONLINE and SHUTTING_DOWN. Each transition reads
 * the snapshot through state() and checks lifecycle_state. It then builds a changed copy, records
 * an event with appendEvent and persists it with write, which stamps updated_at. powerOn persists
 * BOOTING and shutdown persists SHUTTING_DOWN before their stages run, so
 * recoverInterruptedTransition can later reset a half-finished transition. The stage helpers time
 * each step, turn a thrown exception into an UNAVAILABLE result and pass it to the caller's
 * onStage callback.
 */
package com.daldavex.mobile.runtime

import com.daldavex.mobile.runtime.device.DeviceRegistry
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject

/**
 * The controller-backed mobile machine.
 *
 *  - Every boot and shutdown stage reports its real outcome as
 *    "READY" / "UNAVAILABLE" / "OFFLINE"; a stage that fails is reported as
 *    UNAVAILABLE instead of aborting the whole transition.
 *  - Peer state (action bus, Ambient Network) comes from actual probes through
 *    [Federation].
 *  - Invalid lifecycle transitions throw a [LifecycleError].
 *  - Persistence: the state is mirrored to [MACHINE_FILE] through
 *    [StateStorage]; every transition is appended to [EVENT_JOURNAL].
 */
class MachineController(
    private val storage: StateStorage,
    private val registry: ProviderRegistry,
    internal val federation: Federation,
    private val clock: Clock,
    private val ids: IdGenerator,
    private val devices: DeviceRegistry = DeviceRegistry(),
) {
    /** Reported for every power-on and shutdown stage. */
    data class BootStage(val name: String, val state: String, val detail: String, val elapsedMs: Long)

    // ── identity ──────────────────────────────────────────────────────────

    /** The persistent identity; minted on first read and kept thereafter. */
    fun identity(): MachineIdentity {
        /**
         * When no identity file exists, one is minted and written, so later calls return the same
         * identity until writeIdentity replaces it. offlineState calls this too, so merely reading
         * state() on a fresh store creates the identity file.
         */
        val stored = storage.read(IDENTITY_FILE)
        if (stored != null) return MachineIdentity.fromJson(CanonicalJson.parse(stored))
        val fresh = MachineIdentity.mint(clock, ids)
        storage.write(IDENTITY_FILE, CanonicalJson.stringify(fresh.toJson()))
        return fresh
    }

    /**
     * Only powerOn calls this, to persist the identity with its advanced generation.
     */
    private fun writeIdentity(identity: MachineIdentity) {
        storage.write(IDENTITY_FILE, CanonicalJson.stringify(identity.toJson()))
    }

    // ── state snapshots ───────────────────────────────────────────────────

    /** The most recently persisted machine state, or the offline state when none was stored. */
    fun state(): JsonObject {
        // The offline fallback is built but not written. Until a transition calls write, each call
        // returns a new object with its own updated_at.
        val stored = storage.read(MACHINE_FILE) ?: return offlineState()
        return CanonicalJson.parse(stored)
    }

    /**
     * A snapshot without lifecycle_state is treated as OFFLINE; the fallback string is passed to
     * the same valueOf lookup.
     */
    fun lifecycleState(): LifecycleState =
        LifecycleState.valueOf(state().strOrNull("lifecycle_state") ?: LifecycleState.OFFLINE.wire)

    private fun offlineState(): JsonObject =
        buildJsonObject {
            // Identity fields are spread into the top level of the snapshot, the same way powerOn
            // merges the advanced identity later.
            for ((key, value) in identity().toJson()) put(key, value)
            // The cast selects the nullable-String overload of put, so session is stored as a JSON
            // null rather than omitted.
            put("session", null as String?)
            put("lifecycle_state", LifecycleState.OFFLINE.wire)
            put("health", Health.OFFLINE.wire)
            putJsonObject("firmware") { put("state", LifecycleState.OFFLINE.wire) }
            putJsonObject("runtime") { put("state", LifecycleState.OFFLINE.wire) }
            putJsonObject("EISA") { put("state", LifecycleState.OFFLINE.wire) }
            // Empty sections keep the same top-level keys as an ONLINE snapshot, so readers find
            // every section present.
            putJsonObject("host_capabilities") {}
            putJsonObject("MSCAN") {}
            putJsonObject("devices") {}
            putJsonObject("eslot") { put("state", LifecycleState.OFFLINE.wire) }
            putJsonObject("coupling") { put("state", LifecycleState.OFFLINE.wire) }
            putJsonObject("ambient_network") { put("state", LifecycleState.OFFLINE.wire) }
            putJsonObject("workloads") {}
            putJsonObject("telemetry") {}
            putJsonObject("performance") {}
            put("events", JsonArray(emptyList()))
            put("updated_at", clock.nowUtcIso())
        }

    /**
     * Every persisted snapshot gets a fresh updated_at. The returned object is exactly what was
     * stored, which lets transitions return it directly.
     */
    private fun write(state: JsonObject): JsonObject {
        val next = state.toMutableMap()
        next["updated_at"] = JsonPrimitive(clock.nowUtcIso())
        val result = JsonObject(next)
        storage.write(MACHINE_FILE, CanonicalJson.stringify(result))
        return result
    }

    /**
     * The journal line is appended before the snapshot is touched, and the returned object is not
     * persisted; the caller must still pass it to write. If the journal was appended but the write
     * then fails, the journal holds an event the snapshot lacks.
     */
    private fun appendEvent(state: JsonObject, event: JsonObject): JsonObject {
        storage.appendJournal(EVENT_JOURNAL, CanonicalJson.line(event))
        // A missing or non-array events value starts a new list instead of failing.
        val existing = when (val current = state["events"]) {
            is JsonArray -> current.toMutableList()
            else -> mutableListOf()
        }
        existing.add(event)
        // Keep a recent window in the state snapshot; the full history is the journal.
        val window = if (existing.size > EVENT_WINDOW) existing.takeLast(EVENT_WINDOW) else existing
        val next = state.toMutableMap()
        next["events"] = JsonArray(window)
        return JsonObject(next)
    }

    /**
     * Every event carries its name and a timestamp; the extra builder adds transition-specific
     * fields after them.
     */
    private fun event(name: String, extra: JsonObjectBuilder.() -> Unit = {}): JsonObject =
        buildJsonObject {
            put("event", name)
            put("at", clock.nowUtcIso())
            extra()
        }

    // ── lifecycle ─────────────────────────────────────────────────────────

    /**
     * Recovers from an interrupted BOOTING or SHUTTING_DOWN transition: the
     * machine and its sections become OFFLINE and the recovery is journaled.
     */
    fun recoverInterruptedTransition(): JsonObject {
        val current = state()
        val from = current.strOrNull("lifecycle_state") ?: LifecycleState.OFFLINE.wire
        // Only BOOTING and SHUTTING_DOWN are recoverable. OFFLINE and ONLINE throw, which
        // recoverIfNeeded turns into null.
        if (from != LifecycleState.BOOTING.wire && from != LifecycleState.SHUTTING_DOWN.wire) {
            throw LifecycleError("Recovery refused from $from")
        }
        var next = JsonObject(
            current.toMutableMap().also {
                it["session"] = JsonNull
                it["lifecycle_state"] = JsonPrimitive(LifecycleState.OFFLINE.wire)
                it["health"] = JsonPrimitive(Health.OFFLINE.wire)
            },
        )
        // These six sections match the list in shutdown. A section that obj does not return is
        // skipped, and host_capabilities, MSCAN, devices and the other sections keep their
        // contents.
        for (section in listOf("firmware", "runtime", "EISA", "eslot", "coupling", "ambient_network")) {
            val obj = next.obj(section) ?: continue
            next = JsonObject(
                next.toMutableMap().also { map ->
                    map[section] = JsonObject(
                        obj.toMutableMap()
                            .also { it["state"] = JsonPrimitive(LifecycleState.OFFLINE.wire) },
                    )
                },
            )
        }
        // The event records which interrupted state was cleared.
        next = appendEvent(next, event("INTERRUPTED_TRANSITION_RECOVERED") { put("from", from) })
        return write(next)
    }

    /** Recovers an interrupted transition, or returns null when there is none to recover. */
    fun recoverIfNeeded(): JsonObject? =
        try {
            // Only LifecycleError is absorbed; storage or parse failures still propagate to the
            // caller.
            recoverInterruptedTransition()
        } catch (_: LifecycleError) {
            null
        }

    /**
     * Power on: runs the boot stages in order, inventories the host through
     * [ProviderRegistry.survey] and probes the action bus (1.2 s budget) and the
     * Ambient Network concurrently. An unreachable peer yields "UNAVAILABLE".
     * Any failure outside a stage leaves the machine OFFLINE with FAILED health.
     */
    suspend fun powerOn(onStage: (BootStage) -> Unit = {}): JsonObject {
        val current = state()
        val from = current.strOrNull("lifecycle_state") ?: LifecycleState.OFFLINE.wire
        // A machine left in BOOTING after a crash must go through recovery before it can power on
        // again.
        if (from != LifecycleState.OFFLINE.wire) throw LifecycleError("Power-on refused from $from")

        // Each power-on gets a new session id, stored in the snapshot and in the POWER_ON event.
        val session = ids.uuid4()
        var machine = JsonObject(
            current.toMutableMap().also {
                it["session"] = JsonPrimitive(session)
                it["lifecycle_state"] = JsonPrimitive(LifecycleState.BOOTING.wire)
                it["health"] = JsonPrimitive(Health.STARTING.wire)
            },
        )
        machine = appendEvent(machine, event("POWER_ON") { put("session", session) })
        write(machine) // BOOTING is persisted so an interrupted power-on is recoverable.

        // stage() already absorbs failures inside its block. This catch therefore sees failures
        // outside stage blocks, such as identity(), survey(), the probes, writeIdentity, the final
        // write, or an exception thrown by onStage. Because it catches Throwable, coroutine
        // cancellation is also recorded as BOOT_FAILED before being rethrown.
        try {
            // Stages are collected in run order; the list feeds firmware.stages and
            // performance.boot_elapsed_ms.
            val stages = mutableListOf<BootStage>()

            // Firmware — the custom Ambient boot sequence.
            stage(stages, onStage, "Ambient Firmware") { "READY" to RUNTIME_VERSION }

            // Identity first: everything downstream is correlated to the stable ID.
            val machineIdentity = identity()
            // The identity was read outside the stage, so a read failure aborts the boot; this
            // stage only reports values already loaded.
            stage(stages, onStage, "Machine Identity") {
                "READY" to "${machineIdentity.enumId} (${machineIdentity.enumIdState})"
            }

            // MSCAN POST: at least one provider slot must be declared.
            stage(stages, onStage, "POST") {
                // An empty registry is reported but does not stop the boot; firmware.post later
                // records FAIL for the same condition.
                if (registry.slots.isEmpty()) {
                    "UNAVAILABLE" to "no MSCAN providers registered"
                } else {
                    "READY" to "${registry.slots.size} slots declared"
                }
            }

            // Mobile Machine Services: a real write capability check.
            stage(stages, onStage, "Mobile Machine Services") {
                // A storage exception here makes only this stage UNAVAILABLE, and booting
                // continues.
                storage.write(".writecheck", clock.nowUtcIso())
                "READY" to "state at ${storage.stateRoot}"
            }

            // MSCAN attach; slots that fail to attach are reported as degraded.
            var degradedSlots = emptyList<String>()
            // degradedSlots is assigned inside the block. If attachAll throws, it stays empty and
            // the stage becomes UNAVAILABLE. Example: 5 slots with attachAll returning S0 and N0
            // gives READY "3/5 online; degraded: S0,N0".
            stage(stages, onStage, "MSCAN") {
                degradedSlots = registry.attachAll()
                val online = registry.slots.size - degradedSlots.size
                if (degradedSlots.isEmpty()) {
                    "READY" to "$online/${registry.slots.size} slots online"
                } else {
                    "READY" to "$online/${registry.slots.size} online; degraded: ${degradedSlots.joinToString(",")}"
                }
            }

            // A0/C0/M0/S0/N0 from what this device honestly reports.
            val hostCapabilities = registry.survey()

            // Device providers.
            var degradedDevices = emptyList<String>()
            stage(stages, onStage, "Device Providers") {
                // With no device ids, attachAll is never called and degradedDevices stays empty.
                if (devices.ids.isEmpty()) {
                    "UNAVAILABLE" to "no device providers registered on this machine"
                } else {
                    degradedDevices = devices.attachAll()
                    val online = devices.ids.size - degradedDevices.size
                    if (degradedDevices.isEmpty()) {
                        "READY" to "$online/${devices.ids.size} devices online"
                    } else {
                        "READY" to "$online/${devices.ids.size} online; degraded: ${degradedDevices.joinToString(",")}"
                    }
                }
            }

            // Probe the action bus and the Ambient Network concurrently and time the probe.
            val deviceMap = devices.survey()
            // Timing wraps both probes together. Because they run concurrently, the measured time
            // is roughly that of the slower probe.
            val probeStart = clock.elapsedMillis()
            // coroutineScope waits for both probes. If either throws, the other is cancelled and
            // the exception reaches the outer catch, which records BOOT_FAILED.
            val (busStatus, networkStatus) = coroutineScope {
                // The boot probe passes an explicit boot timeout; refreshFederation relies on the
                // probe's default.
                val bus = async { federation.probeActionBus(Federation.BUS_BOOT_TIMEOUT) }
                val network = async { federation.probeAmbientNetwork() }
                bus.await() to network.await()
            }
            val peerProbeMs = clock.elapsedMillis() - probeStart

            // This stage and the Ambient Network stage only format results computed above, so
            // their elapsed times are near zero; probe time is counted separately in peerProbeMs.
            stage(stages, onStage, "eBUS") {
                if (busStatus.connected) "READY" to busStatus.detail
                else "UNAVAILABLE" to "${busStatus.detail} — retrying in background"
            }

            // Ambient Runtime: present iff booted.
            stage(stages, onStage, "Ambient Runtime") { "READY" to RUNTIME_VERSION }

            // Ambient Network: the peer probe result reported above.
            stage(stages, onStage, "Ambient Network") {
                if (networkStatus.connected) {
                    "READY" to "CONNECTED to ${networkStatus.endpoint} (${networkStatus.latencyMs}ms)"
                } else {
                    "UNAVAILABLE" to networkStatus.detail
                }
            }

            // Ambient OS Mobile: shell handover.
            stage(stages, onStage, "Ambient OS Mobile") { "READY" to "shell handover" }

            // The generation advances with each successful boot.
            val advancedIdentity = machineIdentity.copy(generation = machineIdentity.generation + 1)
            // The advanced generation is written before the ONLINE snapshot. If a later step
            // throws, the generation stays advanced even though the boot is recorded as failed.
            writeIdentity(advancedIdentity)

            val online = buildJsonObject {
                // The BOOTING snapshot, including its event window, is copied first, then identity
                // fields are layered on. Each later put replaces the matching key, and each
                // section is replaced whole.
                for ((key, value) in machine) put(key, value)
                for ((key, value) in advancedIdentity.toJson()) put(key, value)
                put("session", session)
                put("lifecycle_state", LifecycleState.ONLINE.wire)
                // Health is HEALTHY whatever the stage outcomes; UNAVAILABLE stages appear only in
                // firmware.stages and the degraded lists.
                put("health", Health.HEALTHY.wire)
                putJsonObject("firmware") {
                    put("state", LifecycleState.ONLINE.wire)
                    // Mirrors the POST stage condition: no declared slots gives FAIL.
                    put("post", if (registry.slots.isEmpty()) "FAIL" else "PASS")
                    put("boot_sequence", buildJsonArray { for (step in AMBIENT_MOBILE_BOOT_SEQUENCE) add(step) })
                    put(
                        "stages",
                        buildJsonArray {
                            for (s in stages) {
                                add(
                                    buildJsonObject {
                                        put("stage", s.name)
                                        put("state", s.state)
                                        put("detail", s.detail)
                                        put("elapsed_ms", s.elapsedMs)
                                    },
                                )
                            }
                        },
                    )
                }
                putJsonObject("runtime") {
                    put("state", LifecycleState.ONLINE.wire)
                    put("version", RUNTIME_VERSION)
                }
                putJsonObject("EISA") {
                    put("state", "UNAVAILABLE")
                    put("reason", "no EISA engine on the mobile machine; A0 is not EISA-backed here")
                }
                putJsonObject("host_capabilities") {
                    // Survey keys are renamed to readable section names; a key missing from the
                    // survey is simply omitted.
                    hostCapabilities["C0"]?.let { put("cpu", it) }
                    hostCapabilities["M0"]?.let { put("memory", it) }
                    hostCapabilities["S0"]?.let { put("storage", it) }
                    hostCapabilities["A0"]?.let { put("accelerator", it) }
                    hostCapabilities["N0"]?.let { put("network", it) }
                }
                putJsonObject("MSCAN") {
                    // Surveyed slots use the survey value, others get an absent placeholder. M1,
                    // S1 and C1 are always placeholders here.
                    put("M0", hostCapabilities["M0"] ?: absentSlot("M0", MscanClass.MEMORY))
                    put("M1", absentSlot("M1", MscanClass.MEMORY))
                    put("S0", hostCapabilities["S0"] ?: absentSlot("S0", MscanClass.STORAGE))
                    put("S1", absentSlot("S1", MscanClass.STORAGE))
                    put("C0", hostCapabilities["C0"] ?: absentSlot("C0", MscanClass.COMPUTE))
                    put("C1", absentSlot("C1", MscanClass.COMPUTE))
                    put("A0", hostCapabilities["A0"] ?: absentSlot("A0", MscanClass.ACCELERATOR))
                    put("N0", hostCapabilities["N0"] ?: absentSlot("N0", MscanClass.NETWORK))
                }
                putJsonObject("eslot") {
                    put("state", "UNAVAILABLE")
                    put("allowed_expansion_classes", JsonArray(emptyList()))
                    put("compute_routed_through_eslot", false)
                }
                putJsonObject("coupling") {
                    // Derived the same way as in refreshFederation, so a later refresh compares
                    // like with like.
                    put("state", if (busStatus.connected) "DISCOVERED" else "UNAVAILABLE")
                    put("action_bus", federation.actionBusUrl)
                    put("detail", busStatus.detail)
                    busStatus.peer?.let { put("peer", it) }
                }
                putJsonObject("ambient_network") {
                    // The network state string comes straight from the probe and is what
                    // refreshFederation compares against.
                    put("state", networkStatus.state)
                    put("endpoint", networkStatus.endpoint)
                    put("detail", networkStatus.detail)
                    networkStatus.latencyMs?.let { put("latency_ms", it) }
                    networkStatus.peer?.let { put("peer", it) }
                    put("federation", "peer")
                }
                putJsonObject("devices") {
                    // Device data comes from the survey taken just before the peer probes.
                    for ((key, value) in deviceMap) put(key, value)
                }
                // Workload counters start at zero on every boot.
                putJsonObject("workloads") {
                    put("active", 0)
                    put("completed", 0)
                    put("queue_depth", 0)
                }
                putJsonObject("telemetry") {
                    put("booted_at", clock.nowUtcIso())
                    // These are the ids returned by attachAll; they stay empty when the attach
                    // stage threw or had no devices.
                    put("degraded_slots", buildJsonArray { for (s in degradedSlots) add(s) })
                    put("degraded_devices", buildJsonArray { for (s in degradedDevices) add(s) })
                }
                putJsonObject("performance") {
                    // Example: stages summing 40 ms plus a 300 ms peer probe gives 340.
                    put("boot_elapsed_ms", stages.sumOf { it.elapsedMs } + peerProbeMs)
                    put("peer_probe_ms", peerProbeMs)
                }
            }
            // BOOT_COMPLETED carries the new generation.
            val appended = appendEvent(online, event("BOOT_COMPLETED") { put("generation", advancedIdentity.generation) })
            return write(appended)
        } catch (error: Throwable) {
            // Fail closed: never leave BOOTING as runnable truth.
            var failed = JsonObject(
                state().toMutableMap().also {
                    // The snapshot is re-read from storage, so this starts from the persisted
                    // BOOTING state; nothing from the partly built ONLINE object survives.
                    it["session"] = JsonNull
                    it["lifecycle_state"] = JsonPrimitive(LifecycleState.OFFLINE.wire)
                    it["health"] = JsonPrimitive(Health.FAILED.wire)
                },
            )
            // The reason falls back from the message to the exception's class name, then to
            // "unknown".
            failed = appendEvent(failed, event("BOOT_FAILED") { put("reason", error.message ?: error::class.simpleName ?: "unknown") })
            write(failed)
            // The original exception is rethrown after the failure is persisted.
            throw error
        }
    }

    private fun stage(
        stages: MutableList<BootStage>,
        onStage: (BootStage) -> Unit,
        name: String,
        block: () -> Pair<String, String>,
    ) {
        // The elapsed time covers only the block. onStage is called outside the try, so an
        // exception from the callback escapes to powerOn's catch.
        val start = clock.elapsedMillis()
        val (state, detail) = try {
            block()
        } catch (failure: Throwable) {
            // A service that fails is unavailable, not fatal.
            "UNAVAILABLE" to (failure.message ?: failure::class.simpleName ?: "error")
        }
        val fact = BootStage(name, state, detail, clock.elapsedMillis() - start)
        // The stage is recorded before the callback runs.
        stages.add(fact)
        onStage(fact)
    }

    /** Shutdown: releases services in reverse boot order and persists the OFFLINE state. */
    fun shutdown(onStage: (BootStage) -> Unit = {}): JsonObject {
        val current = state()
        val from = current.strOrNull("lifecycle_state") ?: LifecycleState.OFFLINE.wire
        // Only an ONLINE machine can shut down.
        if (from != LifecycleState.ONLINE.wire) throw LifecycleError("Shutdown refused from $from")

        // Session and health are kept while SHUTTING_DOWN; only the lifecycle changes.
        var machine = JsonObject(
            current.toMutableMap()
                .also { it["lifecycle_state"] = JsonPrimitive(LifecycleState.SHUTTING_DOWN.wire) },
        )
        // The session is added to the event only when the snapshot holds one as a string.
        machine = appendEvent(machine, event("SHUTDOWN_REQUESTED") { current.strOrNull("session")?.let { put("session", it) } })
        // SHUTTING_DOWN is persisted first, so a shutdown interrupted by an exception (for example
        // from onStage, which nothing here catches) can be cleared by
        // recoverInterruptedTransition.
        write(machine)

        // Reverse dependency order.
        shutdownStage(onStage, "Ambient OS Mobile") { "OFFLINE" to "shell released" }
        // The first stages only report fixed results, in the reverse of the boot order.
        shutdownStage(onStage, "Ambient Network") { "OFFLINE" to "peers released" }
        shutdownStage(onStage, "Ambient Runtime") { "OFFLINE" to RUNTIME_VERSION }
        shutdownStage(onStage, "eBUS") { "OFFLINE" to "detached" }
        shutdownStage(onStage, "Device Providers") {
            // The count is read before detaching. If detachAll throws, the stage reports
            // UNAVAILABLE and shutdown continues.
            val count = devices.providers.size
            devices.detachAll()
            "OFFLINE" to "$count providers detached"
        }
        shutdownStage(onStage, "MSCAN") {
            val count = registry.slots.size
            registry.detachAll()
            "OFFLINE" to "$count slots detached"
        }

        // Built from the in-memory SHUTTING_DOWN snapshot rather than re-reading storage.
        var offline = JsonObject(
            machine.toMutableMap().also {
                it["session"] = JsonNull
                it["lifecycle_state"] = JsonPrimitive(LifecycleState.OFFLINE.wire)
                it["health"] = JsonPrimitive(Health.OFFLINE.wire)
            },
        )
        // The same six sections as in recovery are set OFFLINE; other sections keep their last
        // ONLINE contents.
        for (section in listOf("firmware", "runtime", "EISA", "eslot", "coupling", "ambient_network")) {
            val obj = offline.obj(section) ?: continue
            offline = JsonObject(
                offline.toMutableMap().also { map ->
                    map[section] = JsonObject(
                        obj.toMutableMap()
                            .also { it["state"] = JsonPrimitive(LifecycleState.OFFLINE.wire) },
                    )
                },
            )
        }
        val next = write(appendEvent(offline, event("SHUTDOWN_COMPLETED")))
        // The SHUTDOWN_COMPLETED state is already persisted here, so the four closing stages only
        // report to onStage and cannot change what was written; a failure in them is reported as
        // UNAVAILABLE after the machine is already OFFLINE.
        shutdownStage(onStage, "Mobile Machine Services") { "OFFLINE" to "state flushed" }
        shutdownStage(onStage, "POST") { "OFFLINE" to "slots released" }
        // identity() can mint a new identity if the identity file is missing at this point.
        shutdownStage(onStage, "Machine Identity") { "OFFLINE" to "${identity().enumId} retained" }
        shutdownStage(onStage, "Ambient Firmware") { "OFFLINE" to "halted" }
        return next
    }

    /**
     * Unlike stage(), results are not collected, so shutdown records no timing totals in the
     * snapshot.
     */
    private fun shutdownStage(onStage: (BootStage) -> Unit, name: String, block: () -> Pair<String, String>) {
        val start = clock.elapsedMillis()
        val (state, detail) = try {
            block()
        } catch (failure: Throwable) {
            "UNAVAILABLE" to (failure.message ?: failure::class.simpleName ?: "error")
        }
        onStage(BootStage(name, state, detail, clock.elapsedMillis() - start))
    }

    /** Reboot: shutdown completes before the next boot session begins. */
    suspend fun reboot(onStage: (BootStage) -> Unit = {}): JsonObject {
        // onStage sees the shutdown stages, then the power-on stages. shutdown() throws
        // LifecycleError unless the machine is ONLINE, so powerOn never runs in that case.
        shutdown(onStage)
        // shutdown has just persisted OFFLINE, which satisfies powerOn's precondition.
        return powerOn(onStage)
    }

    // ── background federation ─────────────────────────────────────────────

    /**
     * Re-probe the peers and journal a `FEDERATION_CHANGED` event ONLY when a
     * real transition is observed. Returns the updated state when something
     * changed, the current state when nothing did, or `null` when the machine
     * is not ONLINE.
     */
    suspend fun refreshFederation(): JsonObject? {
        val current = state()
        val lifecycle = current.strOrNull("lifecycle_state") ?: LifecycleState.OFFLINE.wire
        // No probing happens unless the snapshot is ONLINE.
        if (lifecycle != LifecycleState.ONLINE.wire) return null

        val (busStatus, networkStatus) = coroutineScope {
            // Uses the probe's default timeout, unlike the boot probe.
            val bus = async { federation.probeActionBus() }
            val network = async { federation.probeAmbientNetwork() }
            bus.await() to network.await()
        }
        // A missing section gives null, which differs from any non-null probe state, so the
        // refresh counts as a change.
        val priorNetworkState = current.obj("ambient_network")?.strOrNull("state")
        val priorCouplingState = current.obj("coupling")?.strOrNull("state")
        val couplingState = if (busStatus.connected) "DISCOVERED" else "UNAVAILABLE"

        // Only the two state values are compared. Example: coupling DISCOVERED before and a
        // disconnected bus now gives UNAVAILABLE and counts as changed, while a change of detail
        // or latency alone does not.
        val changed = priorNetworkState != networkStatus.state || priorCouplingState != couplingState
        // The unchanged snapshot is returned without writing, so updated_at is not bumped.
        if (!changed) return current

        val next = current.toMutableMap()
        // Both sections are replaced whole and gain observed_at, which the boot-time sections
        // lack.
        next["ambient_network"] = buildJsonObject {
            put("state", networkStatus.state)
            put("endpoint", networkStatus.endpoint)
            put("detail", networkStatus.detail)
            networkStatus.latencyMs?.let { put("latency_ms", it) }
            networkStatus.peer?.let { put("peer", it) }
            put("federation", "peer")
            put("observed_at", clock.nowUtcIso())
        }
        next["coupling"] = buildJsonObject {
            put("state", couplingState)
            put("action_bus", federation.actionBusUrl)
            put("detail", busStatus.detail)
            busStatus.peer?.let { put("peer", it) }
            put("observed_at", clock.nowUtcIso())
        }
        val updated = appendEvent(
            JsonObject(next),
            event("FEDERATION_CHANGED") {
                // The event records only the new states; the previous values are not included.
                put("ambient_network", networkStatus.state)
                put("coupling", couplingState)
            },
        )
        return write(updated)
    }

    companion object {
        /**
         * Storage key for the machine snapshot read by state() and written by write().
         */
        const val MACHINE_FILE = "machine.json"
        /**
         * Journal name passed to appendJournal for every event.
         */
        const val EVENT_JOURNAL = "machine-events"
        const val IDENTITY_FILE = "identity.json"
        /**
         * Reported by the firmware and runtime boot stages, the Ambient Runtime shutdown stage and
         * runtime.version.
         */
        const val RUNTIME_VERSION = "Ambient Mobile Runtime/1"

        /** Keep a recent window of events in the state snapshot; the journal holds all of them. */
        const val EVENT_WINDOW = 16
    }
}
