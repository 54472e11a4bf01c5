/*
 * Draws two full-screen overlays for the shell chrome: a permission prompt and a recent-apps
 * switcher. The prompt walks the permissions in a PermissionRequest and turns each
 * AmbientPermission into a display name, a one-line explanation and a glyph name using three
 * parallel when mappings. Both composables keep no state of their own. Every user choice leaves
 * through callbacks: a yes/no decision, an appId to open, or a request to clear, and the caller
 * decides what happens next.
 */
package com.daldavex.mobile.shell.chrome

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.daldavex.mobile.runtime.AmbientApp
import com.daldavex.mobile.runtime.AmbientPermission
import com.daldavex.mobile.runtime.PermissionRequest
import com.daldavex.mobile.shell.Ambient
import com.daldavex.mobile.shell.AmbientGlyph
import com.daldavex.mobile.shell.apps.Action
import com.daldavex.mobile.shell.apps.tap

/**
 * Full-screen sheet listing the permissions in [request]; [onDecide] receives
 * true when the user allows them and false when they decline.
 */
@Composable
fun PermissionSheet(request: PermissionRequest, onDecide: (Boolean) -> Unit, modifier: Modifier = Modifier) {
    // A translucent scrim at 0.72 alpha fills the screen, and the card is centred over it.
    Box(
        modifier.fillMaxSize().background(Ambient.void.copy(alpha = 0.72f)),
        contentAlignment = Alignment.Center,
    ) {
        // Modifier order matters here. The 22dp outer padding comes first so the card sits in from
        // the screen edges. The clip comes before the background so the glass gets rounded
        // corners. The 20dp padding comes last so the content sits inside the glass.
        Column(
            Modifier
                .fillMaxWidth()
                .padding(horizontal = 22.dp)
                .clip(RoundedCornerShape(18.dp))
                .background(Ambient.glass)
                .padding(20.dp),
        ) {
            AmbientGlyph("lock", 24.dp, tint = Ambient.accent2)
            Spacer(Modifier.height(14.dp))
            BasicText("${request.appName} would like access to:", style = Ambient.title.copy(fontSize = 18.sp))
            Spacer(Modifier.height(14.dp))
            // Each permission gets one row, in list order. An empty list shows the heading with no
            // rows under it, and a repeated permission shows up as a repeated row.
            request.permissions.forEach { permission ->
                Row(
                    Modifier.fillMaxWidth().padding(vertical = 7.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // The glyph aligns to the top of the row, so it lines up with the label even
                    // when the explanation under it wraps onto more lines.
                    AmbientGlyph(glyphFor(permission), 17.dp, Ambient.text)
                    Spacer(Modifier.width(12.dp))
                    Column {
                        BasicText(label(permission), style = Ambient.body.copy(fontSize = 15.sp))
                        BasicText(
                            explain(permission),
                            style = Ambient.label.copy(color = Ambient.textLo, fontSize = 13.sp),
                        )
                    }
                }
            }
            Spacer(Modifier.height(18.dp))
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Both buttons have weight 1f, so they split the width equally after the 10dp gap.
                // The sheet never hides itself; it stays on screen until the caller stops
                // composing it after onDecide.
                Action("Not now", Modifier.weight(1f), tint = Ambient.textLo) { onDecide(false) }
                Action("Allow", Modifier.weight(1f), tint = Ambient.ok) { onDecide(true) }
            }
            Spacer(Modifier.height(12.dp))
            BasicText(
                "The machine holds this decision, not the application. " +
                    "You can change it in Settings.",
                style = Ambient.label.copy(color = Ambient.textFaint, fontSize = 12.sp),
            )
        }
    }
}

/**
 * This when has no else branch, so a new AmbientPermission needs a branch here, in explain and in
 * glyphFor, or the code stops compiling.
 */
fun label(p: AmbientPermission): String = when (p) {
    AmbientPermission.MICROPHONE -> "Microphone"
    AmbientPermission.CAMERA -> "Camera"
    AmbientPermission.CONTACTS -> "Contacts"
    AmbientPermission.LOCATION -> "Location"
    AmbientPermission.FILES -> "Files"
    AmbientPermission.RTC -> "Ambient RTC"
    AmbientPermission.PHONE -> "Telephone"
    AmbientPermission.MESSAGES -> "Messages"
    AmbientPermission.CALENDAR -> "Calendar"
    AmbientPermission.BLUETOOTH -> "Bluetooth"
    AmbientPermission.NOTIFICATIONS -> "Notifications"
    AmbientPermission.AMBIENT_NETWORK -> "Ambient Network"
    AmbientPermission.NOVA -> "Nova"
}

/**
 * This text shows under the label in smaller, dimmer type, so each entry should stay a short
 * phrase.
 */
fun explain(p: AmbientPermission): String = when (p) {
    AmbientPermission.MICROPHONE -> "Hear you, during calls and voice input"
    AmbientPermission.CAMERA -> "See through the camera and take pictures"
    AmbientPermission.CONTACTS -> "Read the people and numbers this machine holds"
    AmbientPermission.LOCATION -> "Know where this machine is"
    AmbientPermission.FILES -> "Read and write the machine's storage namespace"
    AmbientPermission.RTC -> "Open real-time connections to other Ambient identities"
    AmbientPermission.PHONE -> "Place and receive calls on the Ambient Line"
    AmbientPermission.MESSAGES -> "Send and read messages"
    AmbientPermission.CALENDAR -> "Read and change what is scheduled"
    AmbientPermission.BLUETOOTH -> "See and use connected audio devices"
    AmbientPermission.NOTIFICATIONS -> "Interrupt you"
    AmbientPermission.AMBIENT_NETWORK -> "Talk to peers and the machine's own state"
    AmbientPermission.NOVA -> "Ask Nova to act on your behalf"
}

/**
 * RTC and AMBIENT_NETWORK both map to "runtime", so on screen only their label and explanation
 * tell them apart. Every returned string must be a name that AmbientGlyph can draw.
 */
fun glyphFor(p: AmbientPermission): String = when (p) {
    AmbientPermission.MICROPHONE -> "mic"
    AmbientPermission.CAMERA -> "camera"
    AmbientPermission.CONTACTS -> "user"
    AmbientPermission.LOCATION -> "home"
    AmbientPermission.FILES -> "folder"
    AmbientPermission.RTC, AmbientPermission.AMBIENT_NETWORK -> "runtime"
    AmbientPermission.PHONE -> "phone"
    AmbientPermission.MESSAGES -> "messages"
    AmbientPermission.CALENDAR -> "workspace"
    AmbientPermission.BLUETOOTH -> "bluetooth"
    AmbientPermission.NOTIFICATIONS -> "bell"
    AmbientPermission.NOVA -> "nova"
}

/** Overlay listing recently used applications, with an option to clear the list. */
@Composable
fun RecentsSwitcher(
    recents: List<AmbientApp>,
    onOpen: (String) -> Unit,
    onClear: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // This scrim is darker than the permission sheet's, at 0.86 alpha instead of 0.72.
    Box(
        modifier.fillMaxSize().background(Ambient.void.copy(alpha = 0.86f)),
        contentAlignment = Alignment.Center,
    ) {
        Column(Modifier.fillMaxWidth().padding(horizontal = 22.dp)) {
            BasicText("RECENT", style = Ambient.caption)
            Spacer(Modifier.height(14.dp))
            // When the list is empty, only the hint appears. The "Clear recent" row sits inside
            // the else branch, so there is nothing to clear from an empty screen.
            if (recents.isEmpty()) {
                BasicText("Nothing open. Applications you use appear here.", style = Ambient.label.copy(color = Ambient.textLo))
            } else {
                // Cards appear in the order the caller supplies. A tap passes the app's appId, not
                // its list position, to onOpen. The tap modifier comes before the 16dp inner
                // padding, so the padded area also reacts to taps.
                recents.forEach { app ->
                    Row(
                        Modifier
                            .fillMaxWidth()
                            .padding(vertical = 5.dp)
                            .clip(RoundedCornerShape(14.dp))
                            .background(Ambient.glass)
                            .then(tap { onOpen(app.appId) })
                            .padding(16.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // Applications that are not implemented yet get a dimmed icon
                        AmbientGlyph(app.icon, 22.dp, if (app.implemented) Ambient.text else Ambient.text.copy(alpha = 0.4f))
                        Spacer(Modifier.width(14.dp))
                        // With weight 1f, the name and tagline take all the width left after the
                        // icon and spacer.
                        Column(Modifier.weight(1f)) {
                            BasicText(app.name, style = Ambient.body.copy(fontSize = 16.sp))
                            BasicText(app.tagline, style = Ambient.label.copy(fontSize = 12.5.sp))
                        }
                    }
                }
                Spacer(Modifier.height(14.dp))
                // The tap is attached before the 10dp vertical padding, which makes the tappable
                // strip taller than the text itself.
                Box(Modifier.fillMaxWidth().then(tap { onClear() }).padding(vertical = 10.dp), contentAlignment = Alignment.Center) {
                    BasicText("Clear recent", style = Ambient.label.copy(color = Ambient.accent2))
                }
            }
        }
    }
}
