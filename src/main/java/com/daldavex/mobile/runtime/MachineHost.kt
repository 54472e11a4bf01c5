package com.daldavex.mobile.runtime

import com.daldavex.mobile.runtime.data.CalendarStore
import com.daldavex.mobile.runtime.data.ContactStore
import com.daldavex.mobile.runtime.data.FilesProvider
import com.daldavex.mobile.runtime.data.NovaService
import com.daldavex.mobile.runtime.device.BatteryProvider
import com.daldavex.mobile.runtime.device.BluetoothProvider
import com.daldavex.mobile.runtime.device.ConnectivityProvider
import com.daldavex.mobile.runtime.device.DeviceIds
import com.daldavex.mobile.runtime.device.DeviceRegistry
import com.daldavex.mobile.runtime.device.MessagingProvider
import com.daldavex.mobile.runtime.device.NotificationService
import com.daldavex.mobile.runtime.device.TelephonyProvider
import com.daldavex.mobile.runtime.line.AmbientLineClient
import com.daldavex.mobile.runtime.line.LineAuthority
import com.daldavex.mobile.runtime.line.LineBinding
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject

/**
 * The host: holds the runtime's collaborators, drives the machine lifecycle
 * through the controller, and exposes observable state.
 */
class MachineHost(
    val controller: MachineController,
    val sessions: SessionAuthority,
    /** Device drivers, looked up in this registry by name. */
    val devices: DeviceRegistry,
    val notifications: NotificationService,
    val contacts: ContactStore,
    val calendar: CalendarStore,
    val files: FilesProvider?,
    val nova: NovaService,
    val permissions: PermissionRegistry,
    /** This machine's line binding. */
    val lineBinding: LineBinding,
    /** The line authority, or null when there is none. */
    val lineAuthority: LineAuthority?,
    private val lines: AmbientLineClient?,
    private val scope: CoroutineScope,
) {

    /**
     * Claims this machine onto the line [number] with the line's claim [code], and
     * records the binding on success. Returns a failure reason, or null when the
     * claim was accepted.
     */
    suspend fun claimLine(number: String, code: String): String? {
        val lines = lines
            ?: return "this machine has no line service"
        val anchor = LineBinding.normalise(number)
            ?: return "that is not a number"
        // The claim code is trimmed but the number goes through normalise, so surrounding spaces
        // never cause a bad_claim_code answer.
        return when (val answer = lines.claim(anchor, controller.identity().enumId, code.trim())) {
            is AmbientLineClient.Answer.Ok -> {
                // The binding is recorded only on Ok; every No answer leaves the existing binding
                // untouched.
                lineBinding.set(anchor)
                null
            }
            is AmbientLineClient.Answer.No -> when (answer.reason) {
                "line_full" ->
                    answer.detail ?: "this line already has its machines"
                "line_unassigned" ->
                    "no such line on this deployment"
                "unreachable" ->
                    "cannot reach the line service"
                "bad_claim_code" ->
                    "that claim code is not right"
                "claiming_disabled" ->
                    "this line is not accepting machines"
                else -> listOfNotNull(answer.reason, answer.detail).joinToString(" — ")
            }
        }
    }

    /** Releases this machine from its line — it stands alone again. */
    fun releaseLine() = lineBinding.clear()

    private val _machine = MutableStateFlow<JsonObject?>(null)
    val machine: StateFlow<JsonObject?> = _machine.asStateFlow()

    private val _stages = MutableStateFlow<List<MachineController.BootStage>>(emptyList())
    val stages: StateFlow<List<MachineController.BootStage>> = _stages.asStateFlow()

    private val _shutdownStages = MutableStateFlow<List<MachineController.BootStage>>(emptyList())
    val shutdownStages: StateFlow<List<MachineController.BootStage>> = _shutdownStages.asStateFlow()

    private val _session = MutableStateFlow<AmbientSession?>(null)
    val session: StateFlow<AmbientSession?> = _session.asStateFlow()

    private val _bootError = MutableStateFlow<String?>(null)
    val bootError: StateFlow<String?> = _bootError.asStateFlow()

    /** Device drivers, looked up in the registry by name. */
    val battery: BatteryProvider?
        get() = devices.require(DeviceIds.BATTERY)
    val connectivity: ConnectivityProvider?
        get() = devices.require(DeviceIds.CONNECTIVITY)
    val bluetooth: BluetoothProvider?
        get() = devices.require(DeviceIds.BLUETOOTH)
    val telephony: TelephonyProvider?
        get() = devices.require(DeviceIds.TELEPHONY)
    val messaging: MessagingProvider?
        get() = devices.require(DeviceIds.MESSAGING)

    init {
        // Read whatever state is already reconstructed; do not power anything on.
        _machine.value = controller.state()
        // The session starts as whatever the authority already holds, possibly null when nobody is
        // enrolled.
        _session.value = sessions.current()
    }

    val lifecycle: LifecycleState
        get() = controller.lifecycleState()

    suspend fun boot() {
        _bootError.value = null
        _stages.value = emptyList()
        // Recover any interrupted state before booting.
        controller.recoverIfNeeded()?.let { _machine.value = it }
        // A machine that is still ONLINE is powered off first so the boot can proceed.
        // The boot stages replay as normal.
        if (controller.lifecycleState() == LifecycleState.ONLINE) {
            // This shutdown passes no stage callback, so these power-off steps never appear in
            // shutdownStages; only the boot stages are shown.
            _machine.value = controller.shutdown()
        }
        try {
            // Stages accumulate in arrival order into a new list each time, so collectors of
            // stages see every intermediate snapshot rather than a list mutated in place.
            _machine.value = controller.powerOn { stage -> _stages.value = _stages.value + stage }
            // A cold boot always restores a locked session — the passcode is re-required.
            sessions.current()?.let { if (it.state == SessionState.ACTIVE) sessions.lock() }
            _session.value = sessions.current()
            // The refresh loop starts only after a successful power-on; a failed boot leaves it
            // stopped, since the catch below never reaches this line.
            startFederationRefresh()
        } catch (e: Throwable) {
            // A boot failure is surfaced as state instead of being thrown.
            _bootError.value = e.message ?: e::class.simpleName ?: "boot failed"
            // After a failure the machine state is re-read, so observers see whatever the
            // controller reached, not the last value set before the throw.
            _machine.value = controller.state()
        }
    }

    suspend fun shutdown() {
        _shutdownStages.value = emptyList()
        // Drop the federation refresh before the lifecycle leaves ONLINE.
        stopFederationRefresh()
        // Lock the session before powering off.
        sessions.lock()
        _session.value = sessions.current()
        // Only power off a machine that is ONLINE.
        if (controller.lifecycleState() == LifecycleState.ONLINE) {
            // A machine that is not ONLINE still has its session locked and its refresh stopped
            // above; only the power-off is skipped.
            _machine.value = controller.shutdown { stage -> _shutdownStages.value = _shutdownStages.value + stage }
        }
    }

    suspend fun reboot() {
        // Shutdown fully completes, including stopping the refresh and locking the session, before
        // boot clears its error and stages.
        shutdown()
        boot()
    }

    /** Enrols a new session. False if the authority rejects the enrolment. */
    fun enrol(siloId: String, displayName: String, passcode: String): Boolean {
        return try {
            _session.value = sessions.enrol(siloId, displayName, passcode)
            true
        } catch (_: IllegalArgumentException) {
            false
        }
    }

    /** True if the passcode was correct. */
    fun unlock(passcode: String): Boolean {
        val s = sessions.unlock(passcode)
        // A wrong passcode leaves the published session unchanged.
        return if (s != null) { _session.value = s; true } else false
    }

    fun lock() { _session.value = sessions.lock() }

    /**
     * The published session is cleared without re-reading, so observers see null even if the
     * authority keeps some state.
     */
    fun signOut() { sessions.signOut(); _session.value = null }

    /** The periodic refresh loop's job — one at a time. */
    private var refreshJob: Job? = null

    /**
     * Starts the periodic federation refresh: [MachineController.refreshFederation] shortly
     * after launch, then every [intervalMs] millis. A running loop is left running. The loop
     * runs in the host's scope.
     */
    fun startFederationRefresh(intervalMs: Long = 20_000) {
        // A second call while a loop is live is a no-op, so repeated boots never stack refresh
        // loops; a cancelled or finished job is replaced.
        if (refreshJob?.isActive == true) return
        refreshJob = scope.launch {
            // First refresh shortly after launch, then on the cadence.
            delay(LAUNCH_REFRESH_DELAY_MS)
            while (isActive) {
                // A null result from the controller keeps the previous machine state instead of
                // clearing it.
                controller.refreshFederation()?.let { _machine.value = it }
                delay(intervalMs)
            }
        }
    }

    /** Stops the periodic refresh. */
    fun stopFederationRefresh() {
        // Cancellation takes effect at the loop's next delay or isActive check, so a refresh
        // already in progress may still publish once.
        refreshJob?.cancel()
        refreshJob = null
    }

    /** Re-reads the machine state from the controller. */
    fun refreshState() { _machine.value = controller.state() }

    companion object {
        /** Delay before the first refresh after launch. */
        private const val LAUNCH_REFRESH_DELAY_MS = 1_500L
    }
}
