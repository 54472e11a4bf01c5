package com.daldavex.mobile.shell

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.spring
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import com.daldavex.mobile.runtime.AppRegistry
import com.daldavex.mobile.runtime.LifecycleState
import com.daldavex.mobile.runtime.MachineHost
import com.daldavex.mobile.runtime.SessionState
import com.daldavex.mobile.runtime.device.BatteryReading
import com.daldavex.mobile.runtime.device.BluetoothReading
import com.daldavex.mobile.runtime.device.Call
import com.daldavex.mobile.runtime.device.ConnectivityReading
import com.daldavex.mobile.runtime.device.DeviceIds
import com.daldavex.mobile.runtime.device.Orientation
import com.daldavex.mobile.runtime.device.SensorProvider
import com.daldavex.mobile.runtime.device.SensorReading
import com.daldavex.mobile.shell.apps.AppSurface
import com.daldavex.mobile.shell.chrome.ControlCentre
import com.daldavex.mobile.shell.chrome.Dock
import com.daldavex.mobile.shell.chrome.DockRail
import com.daldavex.mobile.shell.chrome.Launcher
import com.daldavex.mobile.shell.chrome.NotificationCentre
import com.daldavex.mobile.shell.chrome.PermissionSheet
import com.daldavex.mobile.shell.chrome.PowerMenu
import com.daldavex.mobile.shell.chrome.RecentsSwitcher
import com.daldavex.mobile.shell.chrome.StatusBar
import com.daldavex.mobile.shell.screens.BootScreen
import com.daldavex.mobile.shell.screens.CallSurface
import com.daldavex.mobile.shell.screens.EnrolScreen
import com.daldavex.mobile.shell.screens.HomeScreen
import com.daldavex.mobile.shell.screens.LockScreen
import com.daldavex.mobile.shell.screens.PoweredDownScreen
import com.daldavex.mobile.shell.screens.ShutdownScreen
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

/** How long the boot screen holds before the boot hold is released. */
private const val BOOT_DWELL_MS = 2_200L

/** How long the shutdown sequence shows before the shell settles to powered down (or back on). */
private const val SHUTDOWN_DWELL_MS = 1_900L

/**
 * Ambient Mobile — the OS shell.
 *
 * It derives everything from the [host]'s live flows — the runtime [machine][MachineHost.machine],
 * the [session][MachineHost.session], and the device streams — and renders one [Surface] at a time.
 * The status bar and dock are shown on home and app surfaces.
 *
 * A live call takes over the whole screen, above every overlay and without the ground, so chrome,
 * an open sheet, and a running app never bleed through.
 *
 * Composition:
 *  - it collects the host's flows and **reconciles the machine's lifecycle** into [Surface]
 *    through the [ShellState];
 *  - it drives the boot/shutdown **dwell** clocks;
 *  - it enforces the **permission gate** by requesting consent when a gated app comes to the front.
 */
@Composable
public fun AmbientShell(
    host: MachineHost,
    clock: ShellClock,
    onReturnToHost: () -> Unit,
    shell: ShellState = rememberShellState(),
    modifier: Modifier = Modifier,
) {
    AmbientTheme(scheme = shell.scheme) {
        AmbientShellContent(host, clock, onReturnToHost, shell, modifier)
    }
}

@Composable
private fun AmbientShellContent(
    host: MachineHost,
    clock: ShellClock,
    onReturnToHost: () -> Unit,
    state: ShellState,
    modifier: Modifier,
) {
    val scope = rememberCoroutineScope()

    val machine by host.machine.collectAsState()
    val session by host.session.collectAsState()
    val stages by host.stages.collectAsState()
    val shutdownStages by host.shutdownStages.collectAsState()
    val bootError by host.bootError.collectAsState()

    // The readout is rebuilt only when the machine snapshot changes, not on every recomposition.
    val readout = remember(machine) { MachineReadout.from(machine) }
    // With no session at all, the shell treats the state as signed out.
    val sessionState: SessionState = session?.state ?: SessionState.SIGNED_OUT

    // Device streams — always collected, with absent providers as empty flows so we never
    // branch across composition.
    val batteryReading by remember(host) { host.battery?.battery ?: MutableStateFlow<BatteryReading?>(null) }.collectAsState()
    val connectivityReading by remember(host) { host.connectivity?.connectivity ?: MutableStateFlow<ConnectivityReading?>(null) }.collectAsState()
    val bluetoothReading by remember(host) { host.bluetooth?.bluetooth ?: MutableStateFlow<BluetoothReading?>(null) }.collectAsState()
    val call by remember(host) { host.telephony?.active ?: MutableStateFlow<Call?>(null) }.collectAsState()
    // The sensors provider is looked up by its device id. A null result falls back to an empty
    // flow so the collect below always has a source.
    val sensorReading by remember(host) { host.devices.require<SensorProvider>(DeviceIds.SENSORS)?.sensors ?: MutableStateFlow<SensorReading?>(null) }.collectAsState()
    val notifications by remember(host) { host.notifications.items }.collectAsState()

    // The pending permission request, if any.
    val permissionRequest by host.permissions.pending.collectAsState()

    // In landscape the chrome is laid out as a side rail instead of a bottom dock.
    val landscape = sensorReading?.orientation.let { o ->
        o == Orientation.LANDSCAPE_LEFT || o == Orientation.LANDSCAPE_RIGHT
    }

    // The call clock — re-tick elapsed every half second, and only while a call is live, so the
    // connected timer advances. Keyed on the call's identity and state, so it stops the instant
    // the line goes dead.
    var nowMs by remember { mutableStateOf(0L) }
    LaunchedEffect(call?.id, call?.state) {
        while (true) {
            // This reads the delegated state each pass, so the check sees the latest call and not
            // the one captured when the effect started.
            val live = call
            // The loop exits as soon as the call is gone or no longer live. Because the effect is
            // keyed on the call's id and state, a new call or a state change restarts the loop.
            if (live == null || !live.isLive) return@LaunchedEffect
            // nowMs only advances while a call is live. It is read through live.durationMs, so a
            // stale value between calls is never shown.
            nowMs = clock.elapsedMillis()
            delay(500)
        }
    }

    // Begin the host cycle on first composition.
    LaunchedEffect(Unit) {
        host.boot()
    }

    // Shutdown dwells, then cuts to Powered Down. Re-reads the machine snapshot; a failed read
    // counts as offline.
    LaunchedEffect(state.surface) {
        if (state.surface == Surface.Shutdown) {
            delay(SHUTDOWN_DWELL_MS)
            // This reads host.machine.value directly instead of the collected readout, because the
            // dwell has outlived the composition that launched it. Any exception from parsing the
            // snapshot counts as offline, so a broken snapshot settles to Down instead of powering
            // back on.
            val offline = runCatching { MachineReadout.from(host.machine.value).lifecycle == LifecycleState.OFFLINE.wire }
                .getOrDefault(true)
            // markPoweringOn covers a restart, where the machine is already back up by the time
            // the dwell ends.
            if (offline) state.markDown() else state.markPoweringOn()
        }
    }

    // The boot screen holds for its dwell before the hold is released.
    LaunchedEffect(state.surface) {
        if (state.surface == Surface.Boot) {
            delay(BOOT_DWELL_MS)
            state.releaseBootHold()
        }
    }

    // Continuous reconciliation: bring the surface in line with the machine, unless the shell
    // has marked itself down. An unknown lifecycle reads as offline.
    // Keyed on bootHold as well as the lifecycle and session, so releasing the boot hold re-runs
    // the reconcile even when the machine has not changed since boot began.
    LaunchedEffect(readout.lifecycle, sessionState, state.bootHold) {
        if (state.surface != Surface.Down) {
            // The lifecycle is re-parsed from the readout captured at composition, and a name that
            // does not parse falls back to OFFLINE. Reconcile is skipped on Down, so a machine
            // still reporting a running lifecycle cannot pull the shell back up once it has
            // settled to powered down.
            state.reconcile(runCatching { LifecycleState.valueOf(readout.lifecycle) }.getOrDefault(LifecycleState.OFFLINE), sessionState)
        }
    }

    // Permission gate — any gated app entering the foreground requests consent through the
    // host broker first.
    LaunchedEffect(state.surface) {
        val s = state.surface
        if (s is Surface.App) {
            AppRegistry.byId(s.appId)?.let { app ->
                if (host.permissions.needsConsent(app)) host.permissions.request(app)
            }
        }
    }

    // ---- Call takeover. Checked above every other surface (and above the ground and chrome)
    // so a call full-screens over whatever is open. Only a live call takes over, so ending it
    // drops this immediately.
    val live = call?.takeIf { it.isLive }
    // The takeover returns before the ground and chrome are composed. None of the overlays, the
    // permission sheet or the edge gestures exist while a call is live. A signed-out session never
    // takes over, even with a live call.
    if (live != null && sessionState != SessionState.SIGNED_OUT) {
        val inset = LocalSafeInsets.current
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(Ambient.void)
                .padding(
                    start = inset.left,
                    top = inset.top,
                    end = inset.right,
                    bottom = inset.bottom,
                ),
        ) {
            CallSurface(
                call = live,
                durationMs = live.durationMs(nowMs),
                onAnswer = { scope.launch { answerCall(host, live) } },
                onHangUp = { scope.launch { hangUpCall(host, live) } },
                onMute = { muted -> scope.launch { setCallMuted(host, live, muted) } },
                onHold = { held -> scope.launch { setCallHeld(host, live, held) } },
                onRoute = { route -> scope.launch { setCallRoute(host, live, route) } },
                onDtmf = { digit -> scope.launch { sendCallDtmf(host, live, digit) } },
                // Whether a connected Bluetooth device can carry the call's audio.
                bluetoothAvailable = bluetoothReading?.connected?.any { it.isAudio } == true,
            )
        }
        // Returning early also skips the Scrim and every OverlaySheet, so their enter animations
        // replay from hidden when the call ends.
        return
    }

    // ---- The live shell: chrome + home ground + surface + overlays.
    AmbientGround {
        // The chrome, the dock or rail, and the edge gestures are only present on the Home and App
        // surfaces.
        val chromeVisible = state.surface is Surface.Home || state.surface is Surface.App
        val density = LocalDensity.current
        val edgePx = with(density) { 28.dp.toPx() }
        val travelPx = with(density) { 56.dp.toPx() }
        var dragStart by remember { mutableStateOf(Offset.Zero) }
        var dragTravel by remember { mutableStateOf(Offset.Zero) }
        // Edge swipes while the chrome is up: pull down from the top edge for notifications,
        // swipe up from the bottom edge to go home.
        val gestures = if (chromeVisible) {
            // Keyed on chromeVisible, so the drag detector restarts whenever the chrome toggles.
            // dragStart and dragTravel are reset on every drag start.
            Modifier.pointerInput(chromeVisible) {
                detectDragGestures(
                    onDragStart = { dragStart = it; dragTravel = Offset.Zero },
                    onDragEnd = {
                        when {
                            // A pull-down only counts if it starts within 28dp of the top and
                            // travels at least 56dp down. At density 3 that is a start within 84px
                            // and a travel of at least 168px.
                            dragStart.y <= edgePx && dragTravel.y >= travelPx -> state.show(Overlay.NOTIFICATIONS)
                            // A swipe up needs a start within 28dp of the bottom and at least 56dp
                            // of upward travel, so the y travel is negative. Only one branch can
                            // fire per drag.
                            dragStart.y >= size.height - edgePx && -dragTravel.y >= travelPx -> state.goHome()
                        }
                    },
                ) { _, amount -> dragTravel += amount }
            }
        } else {
            Modifier
        }

        val content: @Composable () -> Unit = {
            Box(modifier = Modifier
                .fillMaxSize()
                .then(gestures)) {
                when (val s = state.surface) {
                    is Surface.Boot -> {
                        BootScreen(stages, bootError)
                    }

                    is Surface.Enrol -> {
                        EnrolScreen(
                            readout.enumId,
                            { siloId, name, passcode -> host.enrol(siloId, name, passcode) },
                        )
                    }

                    is Surface.Lock -> {
                        LockScreen(
                            displayName = session?.displayName ?: "Owner",
                            clockTime = clock.time(),
                            clockDate = clock.date(),
                            machineLine = host.telephony?.line ?: readout.enumId,
                            onUnlock = { pass -> host.unlock(pass) },
                        )
                    }

                    is Surface.Home -> {
                        // Home lists the apps that aren't pinned to the dock.
                        val undocked = AppRegistry.apps.filter { it.dockOrder == null }
                        HomeScreen(
                            greeting = clock.greeting(session?.displayName),
                            readout = readout,
                            line = host.telephony?.line,
                            apps = undocked,
                            onOpen = { id -> state.open(id) },
                            onAskNova = { state.open("com.daldavex.nova") },
                        )
                    }

                    is Surface.App -> {
                        // An app id unknown to the registry renders nothing beneath the overlays.
                        AppRegistry.byId(s.appId)?.let { app ->
                            AppSurface(
                                app = app,
                                host = host,
                                readout = readout,
                                sessionName = session?.displayName ?: "—",
                                stateRoot = host.files?.rootLabel ?: "no namespace",
                                today = clock.isoDate(),
                                onBack = { state.goHome() },
                                onOpenApp = { appId -> state.open(appId) },
                                onSignOut = { host.signOut(); state.goHome() },
                                shell = state,
                                onPowerDown = { state.markPoweringDown(); scope.launch { shutdownMachine(host) } },
                                onRestart = { state.markPoweringDown(); scope.launch { rebootMachine(host) } },
                            )
                        }
                    }

                    is Surface.Shutdown -> {
                        ShutdownScreen(shutdownStages)
                    }

                    is Surface.Down -> {
                        PoweredDownScreen(
                            onPowerOn = { state.markPoweringOn(); scope.launch { host.boot() } },
                            onReturnToHost = onReturnToHost,
                        )
                    }
                }

                // ---- Overlays, drawn over the surface.
                Scrim(
                    visible = state.overlay != null,
                    onDismiss = { state.dismissOverlay() },
                )

                // Transient overlay sheets — Launcher, Control Centre, Notifications, Power.
                OverlaySheet(visible = state.overlay == Overlay.LAUNCHER) { Launcher(recents = state.recents, onOpen = { id -> state.open(id) }) }
                OverlaySheet(
                    visible = state.overlay == Overlay.CONTROL,
                    content = {
                        ControlCentre(
                            readout = readout,
                            battery = batteryReading,
                            connectivity = connectivityReading,
                            bluetooth = bluetoothReading,
                            onLock = { host.lock(); state.dismissOverlay() },
                            onPower = { state.show(Overlay.POWER) },
                        )
                    },
                )
                OverlaySheet(
                    visible = state.overlay == Overlay.NOTIFICATIONS,
                    content = { NotificationCentre(notifications = notifications, onDismiss = { id -> host.notifications.dismiss(id) }, onClearAll = { host.notifications.clear() }) },
                )
                OverlaySheet(
                    visible = state.overlay == Overlay.POWER,
                    content = {
                        PowerMenu(
                            onLock = { host.lock(); state.dismissOverlay() },
                            onSignOut = { host.signOut(); state.dismissOverlay() },
                            onShutdown = { state.markPoweringDown(); scope.launch { shutdownMachine(host) } },
                            onRestart = { state.markPoweringDown(); scope.launch { rebootMachine(host) } },
                        )
                    },
                )

                // Recents switcher, most recent first, with clear-all.
                AnimatedVisibility(visible = state.overlay == Overlay.RECENTS, enter = fadeIn(), exit = fadeOut()) {
                    RecentsSwitcher(
                        recents = state.recents.reversed().mapNotNull { AppRegistry.byId(it) },
                        onOpen = { id -> state.open(id) },
                        onClear = { state.clearRecents(); state.dismissOverlay() },
                    )
                }

                // The permission gate, when a request is pending.
                permissionRequest?.let { req ->
                    PermissionSheet(
                        request = req,
                        // "Not now" defers: nothing is recorded, so the sheet asks again next time.
                        onDecide = { allow -> if (allow) host.permissions.resolve(req.appId, true) else host.permissions.dismiss() },
                    )
                }
            }
        }

        val statusBar: @Composable () -> Unit = {
            StatusBar(
                clock.time(),
                readout,
                batteryReading,
                connectivityReading,
                notifications.count { !it.read },
                { state.show(Overlay.NOTIFICATIONS) },
                { state.show(Overlay.CONTROL) },
            )
        }

        val insets = LocalSafeInsets.current
        // In landscape the rail replaces the dock on the start side. The status bar then spans
        // only the content column, not the full width.
        if (landscape) {
            Row(
                modifier = modifier
                    .fillMaxSize()
                    .padding(
                        start = insets.left,
                        top = insets.top,
                        end = insets.right,
                        bottom = insets.bottom,
                    ),
            ) {
                if (chromeVisible) {
                    DockRail(
                        (state.surface as? Surface.App)?.appId,
                        state::goHome,
                        state::open,
                        { state.show(Overlay.LAUNCHER) },
                        { state.show(Overlay.RECENTS) },
                        state.overlay == Overlay.LAUNCHER,
                    )
                }
                Column(modifier = Modifier
                    .weight(1f)
                    .fillMaxHeight()) {
                    if (chromeVisible) {
                        statusBar()
                    }
                    // The weight makes the content take the height left after the status bar, and
                    // the dock in portrait.
                    Box(modifier = Modifier
                        .weight(1f)
                        .fillMaxWidth()) {
                        content()
                    }
                }
            }
        } else {
            Column(
                modifier = modifier
                    .fillMaxSize()
                    .padding(
                        start = insets.left,
                        top = insets.top,
                        end = insets.right,
                        bottom = insets.bottom,
                    ),
            ) {
                if (chromeVisible) {
                    statusBar()
                }
                Box(modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth()) {
                    content()
                }
                if (chromeVisible) {
                    Dock(
                        (state.surface as? Surface.App)?.appId,
                        state::goHome,
                        state::open,
                        { state.show(Overlay.LAUNCHER) },
                        { state.show(Overlay.RECENTS) },
                        state.overlay == Overlay.LAUNCHER,
                    )
                }
            }
        }
    }
}

/** Dim scrim behind an open overlay; tap to dismiss. */
@Composable
private fun Scrim(visible: Boolean, onDismiss: () -> Unit) {
    AnimatedVisibility(visible = visible, enter = fadeIn(), exit = fadeOut()) {
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(Color.Black.copy(alpha = 0.45f))
                .clickable(
                    interactionSource = remember { MutableInteractionSource() },
                    indication = null,
                ) { onDismiss() },
        )
    }
}

/** A transient overlay sheet pinned to the bottom, sliding in and out vertically. */
@Composable
private fun OverlaySheet(visible: Boolean, content: @Composable () -> Unit) {
    // Every sheet fills the whole area so that bottom alignment places it at the bottom of the
    // content box.
    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.BottomCenter) {
        AnimatedVisibility(
            visible = visible,
            enter = slideInVertically(spring(0.85f, 380f)) { it } + fadeIn(),
            exit = slideOutVertically(spring(stiffness = 500f)) { it } + fadeOut(),
        ) { content() }
    }
}
