package com.daldavex.mobile.shell.apps

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.daldavex.mobile.runtime.AppRegistry
import com.daldavex.mobile.runtime.GrantState
import com.daldavex.mobile.runtime.MachineHost
import com.daldavex.mobile.shell.Ambient
import com.daldavex.mobile.shell.AmbientGlyph
import com.daldavex.mobile.shell.AmbientScheme
import com.daldavex.mobile.shell.MachineReadout
import com.daldavex.mobile.shell.ShellState
import com.daldavex.mobile.shell.chrome.label

// ── Settings ──────────────────────────────────────────────────────────────

@Composable
private fun SettingsApp(
    readout: MachineReadout,
    host: MachineHost,
    sessionName: String,
    stateRoot: String,
    onSignOut: () -> Unit,
    shell: ShellState,
    onRestart: () -> Unit,
    onPowerDown: () -> Unit,
) {
    // The whole page scrolls as one column, so sections are stacked in a fixed order: label, card,
    // optional note, then a gap before the next label.
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 18.dp),
    ) {
        // ── APPEARANCE ────────────────────────────────────────────────────
        SectionLabel("APPEARANCE")
        Card {
            for (s in AmbientScheme.entries) {
                // Selecting a row writes the scheme straight into the shared shell state; the row
                // marked selected is whichever entry equals the current value.
                SchemeRow(s, selected = shell.scheme == s) { shell.scheme = s }
            }
        }
        Spacer(Modifier.height(6.dp))
        BasicText(
            "Android has a light theme and a dark one, and a person chooses between them at the " +
                "system level. The accents do not move: a status word meaning HEALTHY is carrying " +
                "meaning, not decoration, so only the ground under it changes.",
            style = Ambient.label.copy(color = Ambient.textLo, fontSize = 12.5.sp),
        )
        Spacer(Modifier.height(14.dp))

        SectionLabel("LINE")
        LineSection(host)
        Spacer(Modifier.height(6.dp))
        BasicText(
            "A line is a number, a room, and the machines allowed on it. Claiming adds " +
                "THIS machine — your desktop and your handset can hold the same line at once, " +
                "and both ring. The code is used once and not kept; nothing on this device " +
                "can place a call against anybody's account.",
            style = Ambient.label.copy(color = Ambient.textLo, fontSize = 12.5.sp),
        )
        Spacer(Modifier.height(14.dp))

        SectionLabel("PERSON")
        Card {
            KeyValue("Signed in", sessionName)
            KeyValue("Identity", "SiloID, local to this machine")
        }
        Spacer(Modifier.height(14.dp))

        SectionLabel("MACHINE")
        Card {
            KeyValue("Model",          readout.machineModel)
            KeyValue("EnumID",         readout.enumId)
            // The EnumID state is always drawn in the warn colour, whatever its value, matching
            // the LOCAL-until-ratified note below.
            KeyValue("EnumID state",   readout.enumIdState,  Ambient.warn)
            // Lifecycle colour is derived from the same string it shows, so a new lifecycle word
            // takes whatever colour stateColour gives it.
            KeyValue("Lifecycle",      readout.lifecycle,    Ambient.stateColour(readout.lifecycle))
            KeyValue("Boot session",   readout.session)
            KeyValue("Generation",     readout.generation)
            KeyValue("Last boot",      "${readout.bootElapsedMs} ms")
        }
        Spacer(Modifier.height(6.dp))
        BasicText(
            "EnumIDs are issued by an authority, not claimed by the machines that want one. " +
            "This machine minted its own so that it could boot offline, and marked it LOCAL " +
            "until the network ratifies it.",
            style = Ambient.label.copy(color = Ambient.textLo, fontSize = 12.5.sp),
        )
        Spacer(Modifier.height(14.dp))

        // ── POWER ─────────────────────────────────────────────────────────
        SectionLabel("POWER")
        Card {
            // Restart and power off only call back to the caller; this screen performs neither
            // transition itself.
            ActionRow("restart", "Restart", "Stop the machine and start it again. The boot sequence runs in full.", Ambient.accent2, onRestart)
            ActionRow("power", "Power off", "Ends the Ambient machine. The handset itself stays on.", Ambient.bad, onPowerDown)
        }
        Spacer(Modifier.height(6.dp))
        BasicText(
            "Powering off is a real machine transition, not a way of closing the window: " +
                "providers detach, state is flushed and the session ends. The EnumID survives it -- " +
                "a machine that forgot which machine it was overnight would be a different one " +
                "every morning.",
            style = Ambient.label.copy(color = Ambient.textLo, fontSize = 12.5.sp),
        )
        Spacer(Modifier.height(14.dp))

        // ── PERMISSIONS ───────────────────────────────────────────────────
        // Only apps holding at least one grant get a card; a granted entry can be revoked here.
        SectionLabel("PERMISSIONS")
        // Collected as state so a revoke below, or any grant change elsewhere, recomposes this
        // section without a manual refresh.
        val grants by host.permissions.grants.collectAsState()
        // A card appears only for apps with at least one recorded permission state, of any kind;
        // an app whose map is absent or empty is skipped, since orEmpty treats a missing entry as
        // empty.
        val withGrants = AppRegistry.apps.filter { grants[it.appId].orEmpty().isNotEmpty() }
        // An empty filtered list, including a grants map with no entries, shows one placeholder
        // card instead of nothing.
        if (withGrants.isEmpty()) {
            Card { BasicText("No application has asked for anything.", style = Ambient.label) }
        } else {
            for (app in withGrants) {
                Card {
                    BasicText(app.name, style = Ambient.body.copy(fontSize = 15.sp))
                    Spacer(Modifier.height(6.dp))
                    // Lists every recorded state for the app, not just the granted ones, so denied
                    // or revoked entries stay visible after the trash action runs.
                    for ((perm, state) in grants[app.appId].orEmpty()) {
                        Row(
                            Modifier.fillMaxWidth().padding(vertical = 2.dp),
                            horizontalArrangement = Arrangement.SpaceBetween,
                        ) {
                            BasicText(perm.label(), style = Ambient.label)
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                // The state name is lowercased for display, and only GRANTED gets
                                // the ok colour; every other state shares the dim colour.
                                BasicText(
                                    state.name.lowercase(),
                                    style = Ambient.readout.copy(
                                        color = if (state == GrantState.GRANTED) Ambient.ok
                                        else Ambient.textLo,
                                    ),
                                )
                                // The revoke control is drawn only on GRANTED rows; other states
                                // show their name and nothing to tap.
                                if (state == GrantState.GRANTED) {
                                    Spacer(Modifier.width(10.dp))
                                    Box(
                                        Modifier.size(24.dp).then(tap {
                                            // Revokes one permission for one app; the row then
                                            // redraws from the updated grants flow rather than
                                            // from local state.
                                            host.permissions.revoke(app.appId, perm)
                                        }),
                                        contentAlignment = Alignment.Center,
                                    ) {
                                        AmbientGlyph("trash", 13.dp, Ambient.text.copy(alpha = .4f))
                                    }
                                }
                            }
                        }
                    }
                }
                Spacer(Modifier.height(6.dp))
            }
        }
        Spacer(Modifier.height(14.dp))

        SectionLabel("DEVICES")
        Card {
            for (p in host.devices.providers) {
                // Each provider's wire form of its state is both the shown value and the key for
                // its colour.
                KeyValue(p.deviceId, p.state.wire, Ambient.stateColour(p.state.wire))
            }
        }
        Spacer(Modifier.height(6.dp))
        BasicText(
            "Every device on this machine is simulated and says so in its own provider name. " +
            "Android hardware providers replace them in Phase 8 without any application changing.",
            style = Ambient.label.copy(color = Ambient.textLo, fontSize = 12.5.sp),
        )
        Spacer(Modifier.height(14.dp))

        SectionLabel("STORAGE")
        Card { KeyValue("State", stateRoot) }
        Spacer(Modifier.height(14.dp))

        // ── PHONE & COMMUNICATIONS ────────────────────────────────────────
        SectionLabel("PHONE & COMMUNICATIONS")
        Card {
            // Telephony may be absent; with no host telephony, or no line, the row reads NOT
            // PROVISIONED.
            val telephony = host.telephony
            KeyValue(
                "Ambient Line",
                telephony?.line ?: "NOT PROVISIONED",
                Ambient.textLo,
            )
            Spacer(Modifier.height(6.dp))
            BasicText(
                "Getting a number needs the Ambient Line Authority, which is Phase 7. " +
                    "Carrier credentials stay on the server; this handset never holds them.",
                style = Ambient.label.copy(color = Ambient.textLo, fontSize = 12.5.sp),
            )
        }
        Spacer(Modifier.height(18.dp))

        // Sign out sits outside every card, last in the scroll, ahead of trailing space that keeps
        // it clear of the bottom edge.
        Action("Sign out", Modifier.fillMaxWidth(), "signout", Ambient.bad, onClick = onSignOut)
        Spacer(Modifier.height(26.dp))
    }
}
