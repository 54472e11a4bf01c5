package com.daldavex.mobile.shell.apps

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.daldavex.mobile.runtime.AmbientApp
import com.daldavex.mobile.runtime.MachineHost
import com.daldavex.mobile.shell.MachineReadout
import com.daldavex.mobile.shell.ShellState

/**
 * Hosts one app full screen under a shared top bar, passing each app only the dependencies it
 * uses.
 */
@Composable
fun AppSurface(
    app: AmbientApp,
    host: MachineHost,
    readout: MachineReadout,
    sessionName: String,
    stateRoot: String,
    today: String,
    onBack: () -> Unit,
    onOpenApp: (String) -> Unit,
    onSignOut: () -> Unit,
    shell: ShellState,
    onRestart: () -> Unit,
    onPowerDown: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Column(modifier = modifier.fillMaxSize()) {
        AppBar(app = app, onBack = onBack)
        // weight(1f) gives the app body all height left after the bar, so the bar keeps its
        // natural size and the content never pushes it off screen.
        Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
            // Dispatch matches the exact appId string; any id not listed here, including a
            // misspelled one, falls through to NotBuiltYet instead of failing, so adding an app
            // means adding its branch here.
            when (app.appId) {
                "com.daldavex.settings" -> SettingsApp(
                    readout = readout,
                    host = host,
                    sessionName = sessionName,
                    stateRoot = stateRoot,
                    onSignOut = onSignOut,
                    shell = shell,
                    onRestart = onRestart,
                    onPowerDown = onPowerDown,
                )
                "com.daldavex.compute" -> ComputeApp(readout = readout)
                "com.daldavex.files" -> FilesApp(host = host, readout = readout)
                "com.daldavex.phone" -> PhoneApp(host = host)
                "com.daldavex.contacts" -> ContactsApp(host = host)
                "com.daldavex.messages" -> MessagesApp(host = host)
                "com.daldavex.devices" -> DevicesApp(readout = readout)
                "com.daldavex.calendar" -> CalendarApp(host = host, today = today)
                "com.daldavex.nova" -> NovaApp(host = host, onOpenApp = onOpenApp)
                else -> NotBuiltYet(app = app)
            }
        }
    }
}
