/*
 * Draws the shell's chrome: the status bar, the dock as a row or a rail, and the bottom sheets for
 * apps, Control Centre, notifications and power. None of these composables holds state: callers
 * pass the readings, the active app and the open overlay, and every tap goes back out through a
 * callback. Tappable parts carry a spoken name through semantics, which is also how the shell's
 * tests find them. Each overlay is built on Sheet, which swallows taps so they do not reach the
 * scrim behind it.
 */
package com.daldavex.mobile.shell.chrome

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.daldavex.mobile.runtime.AppRegistry
import com.daldavex.mobile.runtime.device.AmbientNotification
import com.daldavex.mobile.runtime.device.BatteryReading
import com.daldavex.mobile.runtime.device.BluetoothReading
import com.daldavex.mobile.runtime.device.ConnectivityReading
import com.daldavex.mobile.shell.Ambient
import com.daldavex.mobile.shell.AmbientGlyph
import com.daldavex.mobile.shell.MachineReadout
import com.daldavex.mobile.shell.apps.Action
import com.daldavex.mobile.shell.apps.KeyValue
import com.daldavex.mobile.shell.apps.ListRow
import com.daldavex.mobile.shell.apps.SectionLabel
import com.daldavex.mobile.shell.apps.tap

/**
 * A dash stands for an unknown reading, whether the battery itself or only its percent is null; a
 * percent of 57 shows as "57%".
 */
private fun batteryText(battery: BatteryReading?): String = battery?.percent?.let { "$it%" } ?: "—"

/**
 * The reading's label wins; without one the transport's enum name is shown, and with no reading a
 * dash.
 */
private fun connectivityText(connectivity: ConnectivityReading?): String =
    connectivity?.let { it.label ?: it.transport.name } ?: "—"

/** A tappable glyph with a spoken name, used by the status bar and the dock. */
@Composable
private fun ChromeButton(glyph: String, name: String, active: Boolean = false, onClick: () -> Unit) {
    // The outer 48dp box is the touch target and carries the spoken name. The smaller circle
    // inside is only the visible button.
    Box(
        Modifier.size(48.dp).semantics { contentDescription = name }.then(tap(onClick = onClick)),
        contentAlignment = Alignment.Center,
    ) {
        // The active button gets a faint accent fill and an accent glyph; the others sit on the
        // dock colour.
        Box(
            Modifier.size(38.dp).clip(CircleShape).background(if (active) Ambient.accent2.copy(alpha = 0.2f) else Ambient.dock),
            contentAlignment = Alignment.Center,
        ) { AmbientGlyph(glyph, 20.dp, if (active) Ambient.accent2 else Ambient.text) }
    }
}

/** Time and unread count on the left (opens Notifications); readings on the right (opens the Control Centre). */
@Composable
fun StatusBar(
    time: String,
    readout: MachineReadout,
    battery: BatteryReading?,
    connectivity: ConnectivityReading?,
    unread: Int,
    onNotifications: () -> Unit,
    onControl: () -> Unit,
) {
    // The left group takes weight 1, so it fills the spare width and pushes the readings to the
    // right edge.
    Row(Modifier.fillMaxWidth().padding(horizontal = 14.dp), verticalAlignment = Alignment.CenterVertically) {
        // The whole left group is one tap target named Notifications, covering the time as well as
        // the bell.
        Row(
            Modifier.weight(1f).semantics { contentDescription = "Notifications" }.then(tap(onClick = onNotifications)),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            BasicText(time, style = Ambient.readoutHi)
            Spacer(Modifier.width(10.dp))
            // The bell turns accent and the count appears only while there is at least one unread
            // notification; at zero there is no number.
            AmbientGlyph("bell", 14.dp, if (unread > 0) Ambient.accent2 else Ambient.textLo)
            if (unread > 0) BasicText(" $unread", style = Ambient.readout.copy(color = Ambient.accent2))
        }
        // The right group is one tap target named Control Centre.
        Row(
            Modifier.semantics { contentDescription = "Control Centre" }.then(tap(onClick = onControl)),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The lifecycle text takes its colour from stateColour, the same mapping the Control
            // Centre and boot rows use.
            BasicText(readout.lifecycle, style = Ambient.readout.copy(color = Ambient.stateColour(readout.lifecycle), fontSize = 11.sp))
            Spacer(Modifier.width(10.dp))
            AmbientGlyph("wifi", 14.dp, Ambient.textMid)
            BasicText(" ${connectivityText(connectivity)}", style = Ambient.readout.copy(fontSize = 12.sp))
            Spacer(Modifier.width(10.dp))
            BasicText(batteryText(battery), style = Ambient.readout.copy(fontSize = 12.sp))
        }
    }
}

/** Home, the docked apps in dock order, the launcher toggle and recents. */
@Composable
private fun DockButtons(
    activeAppId: String?,
    onHome: () -> Unit,
    onOpen: (String) -> Unit,
    onLauncher: () -> Unit,
    onRecents: () -> Unit,
    launcherOpen: Boolean,
) {
    // Home is highlighted only when no app is active and the launcher is closed.
    ChromeButton("home", "Home", activeAppId == null && !launcherOpen, onHome)
    // Docked apps come in AppRegistry.dock order, and the one whose appId equals activeAppId is
    // highlighted.
    AppRegistry.dock.forEach { app -> ChromeButton(app.icon, app.name, app.appId == activeAppId) { onOpen(app.appId) } }
    ChromeButton("grid", "Launcher", launcherOpen, onLauncher)
    // Recents is never shown as active.
    ChromeButton("runtime", "Recents", false, onRecents)
}

/**
 * The portrait dock: the same buttons as DockRail, spread evenly across a row.
 */
@Composable
fun Dock(
    activeAppId: String?,
    onHome: () -> Unit,
    onOpen: (String) -> Unit,
    onLauncher: () -> Unit,
    onRecents: () -> Unit,
    launcherOpen: Boolean,
) {
    Row(
        Modifier.fillMaxWidth().padding(horizontal = 10.dp, vertical = 6.dp),
        horizontalArrangement = Arrangement.SpaceEvenly,
        verticalAlignment = Alignment.CenterVertically,
    ) { DockButtons(activeAppId, onHome, onOpen, onLauncher, onRecents, launcherOpen) }
}

/** The landscape form of [Dock], laid out vertically. */
@Composable
fun DockRail(
    activeAppId: String?,
    onHome: () -> Unit,
    onOpen: (String) -> Unit,
    onLauncher: () -> Unit,
    onRecents: () -> Unit,
    launcherOpen: Boolean,
) {
    // The buttons are spread evenly down the full height instead of across the width.
    Column(
        Modifier.fillMaxHeight().padding(horizontal = 6.dp, vertical = 10.dp),
        verticalArrangement = Arrangement.SpaceEvenly,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) { DockButtons(activeAppId, onHome, onOpen, onLauncher, onRecents, launcherOpen) }
}

/** A bottom sheet on the raised surface. */
@Composable
private fun Sheet(title: String, content: @Composable () -> Unit) {
    // Height is capped at 560dp and the content scrolls beyond that. tapSink sits before padding,
    // so the padded edge swallows taps too.
    Column(
        Modifier.fillMaxWidth().heightIn(max = 560.dp)
            .clip(RoundedCornerShape(topStart = 22.dp, topEnd = 22.dp))
            .background(Ambient.raise)
            .tapSink()
            .padding(horizontal = 18.dp, vertical = 16.dp)
            .verticalScroll(rememberScrollState()),
    ) {
        // Every sheet starts with its title at 19sp, then a 12dp gap before the caller's content.
        BasicText(title, style = Ambient.title.copy(fontSize = 19.sp))
        Spacer(Modifier.height(12.dp))
        content()
    }
}

/** Keeps taps on a sheet from reaching the scrim behind it. */
@Composable
private fun Modifier.tapSink(): Modifier = this.then(tap { })

/** All apps by name, with the recently used ones first. */
@Composable
fun Launcher(recents: List<String>, onOpen: (String) -> Unit) {
    Sheet("Apps") {
        // The recents list is reversed, so its last entry comes first; ids the registry does not
        // know are dropped by mapNotNull.
        val recent = recents.reversed().mapNotNull { AppRegistry.byId(it) }
        // With no known recent apps the RECENT row and its spacer are left out entirely.
        if (recent.isNotEmpty()) {
            SectionLabel("RECENT")
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // At most four recent apps appear as quick actions.
                recent.take(4).forEach { app -> Action(app.name, glyph = app.icon) { onOpen(app.appId) } }
            }
            Spacer(Modifier.height(12.dp))
        }
        SectionLabel("ALL APPS")
        // An app that is not implemented shows its phase instead of its tagline and a dimmed
        // glyph, but it stays tappable.
        AppRegistry.launcher.forEach { app ->
            ListRow(
                app.name,
                if (app.implemented) app.tagline else app.phase,
                leading = { AmbientGlyph(app.icon, 22.dp, if (app.implemented) Ambient.text else Ambient.textLo) },
                onClick = { onOpen(app.appId) },
            )
        }
    }
}

/** The machine, battery, network and Bluetooth readings, with Lock and Power. */
@Composable
fun ControlCentre(
    readout: MachineReadout,
    battery: BatteryReading?,
    connectivity: ConnectivityReading?,
    bluetooth: BluetoothReading?,
    onLock: () -> Unit,
    onPower: () -> Unit,
) {
    Sheet("Control Centre") {
        KeyValue("Machine", readout.enumId)
        KeyValue("Lifecycle", readout.lifecycle, Ambient.stateColour(readout.lifecycle))
        KeyValue("Ambient Network", readout.ambientNetwork, Ambient.stateColour(readout.ambientNetwork))
        // With a reading, the lowercased name of its charging state follows the percent after a
        // dot; without one only the dash shows.
        KeyValue("Battery", batteryText(battery) + (battery?.let { " · ${it.charging.name.lowercase()}" } ?: ""))
        KeyValue("Network", connectivityText(connectivity))
        // Null Bluetooth shows a dash, disabled shows "off", enabled with nothing connected shows
        // "on", and otherwise the connected devices' names are joined with commas.
        KeyValue(
            "Bluetooth",
            when {
                bluetooth == null -> "—"
                !bluetooth.enabled -> "off"
                else -> bluetooth.connected.joinToString { it.name }.ifEmpty { "on" }
            },
        )
        Spacer(Modifier.height(14.dp))
        // Both actions take weight 1, so they split the row evenly; Power is tinted with the
        // warning colour.
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Action("Lock", Modifier.weight(1f), glyph = "lock", onClick = onLock)
            Action("Power", Modifier.weight(1f), glyph = "power", tint = Ambient.warn, onClick = onPower)
        }
    }
}

/** The notifications, newest first, each dismissible, with clear-all. */
@Composable
fun NotificationCentre(notifications: List<AmbientNotification>, onDismiss: (String) -> Unit, onClearAll: () -> Unit) {
    // Notifications appear in the order given; nothing here sorts them.
    Sheet("Notifications") {
        // An empty list shows only a message, with no Clear all button.
        if (notifications.isEmpty()) {
            BasicText("No notifications", style = Ambient.label)
        } else {
            // The bell is accent while a notification is unread and dim once read. The dismiss
            // box's spoken name includes the title, so each row's button can be told apart.
            notifications.forEach { n ->
                ListRow(
                    n.title,
                    n.body,
                    leading = { AmbientGlyph("bell", 18.dp, if (n.read) Ambient.textLo else Ambient.accent2) },
                    trailing = {
                        Box(
                            Modifier.size(32.dp).semantics { contentDescription = "Dismiss ${n.title}" }.then(tap { onDismiss(n.id) }),
                            contentAlignment = Alignment.Center,
                        ) { AmbientGlyph("trash", 16.dp, Ambient.textLo) }
                    },
                )
            }
            Spacer(Modifier.height(10.dp))
            // Clear all takes the full width below the list and reports through onClearAll.
            Action("Clear all", Modifier.fillMaxWidth(), glyph = "trash", tint = Ambient.textMid, onClick = onClearAll)
        }
    }
}

/** Lock, sign out, shut down and restart. */
@Composable
fun PowerMenu(onLock: () -> Unit, onSignOut: () -> Unit, onShutdown: () -> Unit, onRestart: () -> Unit) {
    // Lock, Sign out, Restart and Shut down are stacked in that order, with the tint growing
    // stronger for the more drastic actions.
    Sheet("Power") {
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Action("Lock", Modifier.fillMaxWidth(), glyph = "lock", onClick = onLock)
            Action("Sign out", Modifier.fillMaxWidth(), glyph = "signout", tint = Ambient.textMid, onClick = onSignOut)
            Action("Restart", Modifier.fillMaxWidth(), glyph = "restart", tint = Ambient.warn, onClick = onRestart)
            Action("Shut down", Modifier.fillMaxWidth(), glyph = "power", tint = Ambient.bad, onClick = onShutdown)
        }
    }
}
