/*
 * Builds the app's runtime graph in onCreate and hands it to the Compose shell. Storage, clock and
 * id generator feed the notification, permission, device, contact, calendar, file and NOVA
 * services. These are assembled into a MachineHost that AmbientShell renders, alongside an
 * off-screen RTC WebView. One coroutine scope is shared by the RTC provider, devices and host, and
 * it is cancelled in onDestroy. onResume refreshes the devices once they exist, and
 * rememberAndroidClock supplies the shell with a clock that changes every second.
 */
package com.daldavex.mobile.android

import android.Manifest
import android.os.Build
import android.os.Bundle
import android.view.ViewGroup
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.view.WindowCompat
import com.daldavex.mobile.runtime.AndroidClock
import com.daldavex.mobile.runtime.AndroidIdGenerator
import com.daldavex.mobile.runtime.AndroidNetworkProbe
import com.daldavex.mobile.runtime.AndroidStateStorage
import com.daldavex.mobile.runtime.Federation
import com.daldavex.mobile.runtime.IdGenerator
import com.daldavex.mobile.runtime.MachineController
import com.daldavex.mobile.runtime.MachineHost
import com.daldavex.mobile.runtime.PermissionRegistry
import com.daldavex.mobile.runtime.SessionAuthority
import com.daldavex.mobile.runtime.androidRegistry
import com.daldavex.mobile.runtime.data.AndroidFilesProvider
import com.daldavex.mobile.runtime.data.CalendarStore
import com.daldavex.mobile.runtime.data.ContactStore
import com.daldavex.mobile.runtime.data.NovaService
import com.daldavex.mobile.runtime.device.AndroidDevices
import com.daldavex.mobile.runtime.device.NotificationService
import com.daldavex.mobile.runtime.line.AmbientLineClient
import com.daldavex.mobile.runtime.line.LineBinding
import com.daldavex.mobile.runtime.rtc.WebViewRtcProvider
import com.daldavex.mobile.shell.AmbientShell
import com.daldavex.mobile.shell.LocalSafeInsets
import com.daldavex.mobile.shell.SafeInsets
import com.daldavex.mobile.shell.ShellClock
import com.daldavex.mobile.shell.rememberShellState
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay

class AmbientActivity : ComponentActivity() {

    /**
     * SupervisorJob keeps one failing child coroutine from cancelling its siblings in the scope
     * handed to rtc, devices and host.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private lateinit var host: MachineHost
    private lateinit var rtc: WebViewRtcProvider
    private lateinit var devices: AndroidDevices
    /**
     * Registered as a field initializer because result launchers must be registered before the
     * activity is started; the callback ignores the grant results.
     */
    private val permissionLauncher = registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {}

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()

        val storage = AndroidStateStorage(applicationContext)
        val clock = AndroidClock()
        val ids: IdGenerator = AndroidIdGenerator()
        val notifications = NotificationService(storage, clock, ids)
        val permissions = PermissionRegistry(storage, clock)

        // Each endpoint may be pointed elsewhere by a system property; the defaults stand otherwise.
        val avm1 = System.getProperty("ambient.avm1") ?: Federation.DEFAULT_AVM1
        val actionBus = System.getProperty("ambient.actionBus") ?: Federation.DEFAULT_ACTION_BUS
        val lineBase = System.getProperty("ambient.line") ?: AmbientLineClient.DEFAULT_BASE

        rtc = WebViewRtcProvider(applicationContext, scope)
        val line = AmbientLineClient(AndroidNetworkProbe(), lineBase)
        val binding = LineBinding(storage)
        // Breaks a construction cycle: devices needs the host's identity, but the host is built
        // from devices.registry. Until the reference is set, the identity lambda yields "".
        val hostRef = AtomicReference<MachineHost?>(null)
        // Both trailing lambdas are read at call time, so devices see the host's current enumId
        // and the binding's current line value.
        devices = AndroidDevices(applicationContext, clock, ids, scope, notifications, rtc, line,
            { hostRef.get()?.controller?.identity()?.enumId ?: "" },
            { binding.line.value })
        val probe = AndroidNetworkProbe()

        val contacts = ContactStore(storage, clock, ids)
        contacts.seedIfEmpty()
        val registry = androidRegistry(applicationContext, storage.storageRoot)
        // The controller gets its own Federation over a fresh AndroidNetworkProbe. NOVA below gets
        // a separate Federation that shares `probe`.
        val controller = MachineController(storage, registry, Federation(AndroidNetworkProbe(), avm1, actionBus), clock, ids, devices.registry)
        val sessions = SessionAuthority(storage, clock)
        val calendar = CalendarStore(storage, clock, ids)
        val files = AndroidFilesProvider(storage.storageRoot)

        val nova = NovaService(contacts, devices.telephony, devices.messaging, devices.battery,
            probe, Federation(probe, avm1, actionBus), { controller.state() }, permissions, clock, ids)

        this.host = MachineHost(controller, sessions, devices.registry, notifications, contacts, calendar, files, nova, permissions, binding, null, line, scope)
        // From here on, the devices identity lambda resolves through the host.
        hostRef.set(host)
        askForWhatTheMachineNeeds()

        setContent {
            val shell = rememberShellState()

            // The system status bar + home bar follow the active surface.
            LaunchedEffect(shell.scheme) {
                val insetsController = WindowCompat.getInsetsController(window, window.decorView)
                insetsController.isAppearanceLightStatusBars = !shell.scheme.isDark
                insetsController.isAppearanceLightNavigationBars = !shell.scheme.isDark
            }

            val dir = LocalLayoutDirection.current
            val pad = WindowInsets.safeDrawing.asPaddingValues()
            // Left and right are resolved with the layout direction, so in right-to-left layouts
            // the physical sides still map correctly.
            val safe = SafeInsets(pad.calculateTopPadding(), pad.calculateBottomPadding(),
                pad.calculateLeftPadding(dir), pad.calculateRightPadding(dir))

            // Hardware/gesture back walks the shell history first, then exits.
            BackHandler(enabled = true) { if (!shell.back()) finish() }

            CompositionLocalProvider(LocalSafeInsets provides safe) {
                Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
                    // The shell's exit callback finishes the activity, the same end the back
                    // handler reaches.
                    AmbientShell(host, rememberAndroidClock(clock), { finish() }, shell)

                    // Keep the RTC provider's WebView attached off-screen at 1x1.
                    AndroidView(
                        factory = { rtc.view().apply { layoutParams = ViewGroup.LayoutParams(1, 1) } },
                        modifier = Modifier.size(1.dp))
                }
            }
        }
    }

    // Ask for the microphone, audio settings and, on Android 13+, notifications.
    private fun askForWhatTheMachineNeeds() {
        val wanted = mutableListOf(Manifest.permission.RECORD_AUDIO, Manifest.permission.MODIFY_AUDIO_SETTINGS)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) wanted += Manifest.permission.POST_NOTIFICATIONS
        // Any exception thrown by launch is swallowed, so a failed request does not stop startup.
        runCatching { permissionLauncher.launch(wanted.toTypedArray()) }
    }

    override fun onResume() {
        super.onResume()
        // The initialization check skips the refresh when `devices` was never assigned; otherwise
        // device state is re-read on every return to the foreground.
        if (this::devices.isInitialized) devices.refresh()
    }

    /**
     * Cancelling the scope stops every coroutine launched through it, including those owned by
     * rtc, devices and the host.
     */
    override fun onDestroy() { super.onDestroy(); scope.cancel() }
}

@Composable
private fun rememberAndroidClock(clock: AndroidClock): ShellClock {
    // Starts at 0, so the first composition builds an AndroidShellClock with tick 0 before the
    // effect has run.
    var tick by remember { mutableStateOf(0L) }
    // Refresh the wall-clock time once per second.
    LaunchedEffect(Unit) {
        // The loop lives as long as this composition and is cancelled when it leaves. The 1000 ms
        // delay means ticks are not aligned to second boundaries.
        while (true) {
            tick = System.currentTimeMillis()
            delay(1000L)
        }
    }
    // A new tick value yields a new ShellClock instance, which makes composables reading it
    // recompose about once per second.
    return remember(tick) { AndroidShellClock(clock, tick) }
}
