/*
 * Renders the screen for an opened app: a bar with a back control sits above a body chosen by
 * matching the app's id against fixed strings, and any unmatched id gets a placeholder. The
 * compute, settings and line screens read a MachineHost and a MachineReadout. Live values, the
 * line binding and the permission grants, are collected from the host's flows as Compose state, so
 * those sections redraw when the flows emit. The line cards keep their input, progress and message
 * in remembered state. A claim hands those state holders to a coroutine helper, which writes the
 * outcome back into them.
 */
package com.daldavex.mobile.shell.apps

import androidx.compose.foundation.background
import androidx.compose.foundation.border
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
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp
import com.daldavex.mobile.runtime.AmbientApp
import com.daldavex.mobile.runtime.AmbientPermission
import com.daldavex.mobile.runtime.AppRegistry
import com.daldavex.mobile.runtime.GrantState
import com.daldavex.mobile.runtime.MachineHost
import com.daldavex.mobile.runtime.line.LineBinding
import com.daldavex.mobile.shell.Ambient
import com.daldavex.mobile.shell.AmbientGlyph
import com.daldavex.mobile.shell.AmbientScheme
import com.daldavex.mobile.shell.MachineReadout
import com.daldavex.mobile.shell.ShellState
import com.daldavex.mobile.shell.chrome.label
import com.daldavex.mobile.shell.paletteFor
import kotlinx.coroutines.launch

/**
 * Lays out the back bar and below it one app body picked by exact appId match. The app's own
 * screen gets only the callbacks and host values it reads: for example, only Settings receives the
 * sign-out, restart and power-down callbacks, and only Nova receives onOpenApp. An id with no
 * branch, or one that differs by even a character, falls to NotBuiltYet.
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
        // weight(1f) gives the body all height the bar leaves, so a scrolling body scrolls inside
        // that space instead of pushing the bar off screen.
        Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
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

// Top bar of an app screen: a tappable back glyph next to the app's name and tagline.
@Composable
private fun AppBar(app: AmbientApp, onBack: () -> Unit) {
    Row(
        Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 12.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The 30 dp box, not the 20 dp glyph, carries the tap modifier, so the touch area is
        // larger than the drawn arrow.
        Box(
            Modifier
                .size(30.dp)
                .then(tap(onClick = { onBack() })),
            contentAlignment = Alignment.CenterStart
        ) { AmbientGlyph("back", 20.dp, Ambient.text) }
        Spacer(Modifier.width(4.dp))
        Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            BasicText(app.name, style = Ambient.title.copy(fontSize = 19.sp))
            BasicText(app.tagline, style = Ambient.label.copy(fontSize = 12.5.sp))
        }
    }
}

// Scrolling readout screen for this machine: identity and health, the
// per-slot states and the network and eBUS key-value lines.
@Composable
private fun ComputeApp(readout: MachineReadout) {
    // The column scrolls as a whole, so an arbitrarily long slot list stays reachable; the padding
    // is horizontal only, leaving the content flush at top and bottom.
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 18.dp)) {
        Card {
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
                Column {
                    BasicText("This machine", style = Ambient.label)
                    BasicText(readout.enumId, style = Ambient.readoutHi.copy(fontSize = 15.sp))
                }
                Column(horizontalAlignment = Alignment.End) {
                    // The same health string is both shown and passed to stateColour, so the word
                    // and its colour can never disagree.
                    BasicText(readout.health, style = Ambient.readoutHi.copy(color = Ambient.stateColour(readout.health)))
                    BasicText("generation ${readout.generation}", style = Ambient.label.copy(fontSize = 12.5.sp))
                }
            }
        }
        Spacer(Modifier.height(12.dp))
        SectionLabel("MSCAN")
        // One card per slot, in the order readout.slots holds them. An empty list leaves the MSCAN
        // label with nothing under it.
        for (slot in readout.slots) {
            Card {
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    // A 7 dp dot coloured from slot.state, the same state that colours the
                    // headline on the right.
                    Box(Modifier.size(7.dp).clip(CircleShape).background(Ambient.stateColour(slot.state)))
                    Spacer(Modifier.width(10.dp))
                    // weight(1f) makes this column take the width left after the dot, so
                    // SpaceBetween in the inner row pushes the headline to the card's right edge.
                    Column(Modifier.weight(1f)) {
                        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
                            BasicText(slot.slot, style = Ambient.readoutHi)
                            BasicText(slot.headline, style = Ambient.readout.copy(color = Ambient.stateColour(slot.state)))
                        }
                        BasicText(slot.provider, style = Ambient.label.copy(fontSize = 12.sp))
                    }
                }
            }
            Spacer(Modifier.height(6.dp))
        }
        Spacer(Modifier.height(12.dp))
        SectionLabel("AMBIENT NETWORK")
        Card {
            KeyValue("State", readout.ambientNetwork, Ambient.stateColour(readout.ambientNetwork))
            // ambientPeer is nullable; with no peer the row shows an em dash rather than an empty
            // value.
            KeyValue("Peer", readout.ambientPeer ?: "—")
            KeyValue("Detail", readout.ambientNetworkDetail)
            Spacer(Modifier.height(8.dp))
            // The eBUS coupling shares the network card, separated by an 8 dp gap, and is coloured
            // by its own state string.
            KeyValue("eBUS", readout.coupling, Ambient.stateColour(readout.coupling))
            KeyValue("Detail", readout.couplingDetail)
        }
        Spacer(Modifier.height(12.dp))
        Card { BasicText("One agent across your devices and cloud compute. End-to-end encrypted.", style = Ambient.softLine) }
        Spacer(Modifier.height(26.dp))
    }
}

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
    // Stacks the settings sections in a single scrolling column: appearance, line, person,
    // machine, power, permissions, devices, storage and phone. The sign-out action comes last.
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 18.dp),
    ) {
        // ── APPEARANCE ────────────────────────────────────────────────────
        SectionLabel("APPEARANCE")
        Card {
            // One row per AmbientScheme entry. Selection is derived by comparing each entry with
            // shell.scheme, so whichever entry shell.scheme holds is the one drawn as checked; a
            // tap writes that entry back.
            for (s in AmbientScheme.entries) {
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
        // This is the two-argument overload with an empty room, so its Room row always reads "—"
        // here.
        LineSection(host, room = "")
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
            // The EnumID state is always tinted warn whatever its value, unlike Lifecycle below,
            // whose colour follows its own string.
            KeyValue("EnumID state",   readout.enumIdState,  Ambient.warn)
            KeyValue("Lifecycle",      readout.lifecycle,    Ambient.stateColour(readout.lifecycle))
            KeyValue("Boot session",   readout.session)
            KeyValue("Generation",     readout.generation)
            // bootElapsedMs is shown raw with a unit suffix, e.g. 1840 becomes "1840 ms".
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
            // The tint colours both the glyph and the title, so Restart and Power off differ at a
            // glance. Each row calls its callback directly on tap.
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
        // grants maps an appId to that app's permission-to-state map. Collecting it as state means
        // this section recomposes whenever the flow emits a new map.
        val grants by host.permissions.grants.collectAsState()
        // Kept in AppRegistry order. An app with no entry or an empty map is dropped, and a grants
        // entry whose id is not in AppRegistry is never shown.
        val withGrants = AppRegistry.apps.filter { grants[it.appId].orEmpty().isNotEmpty() }
        if (withGrants.isEmpty()) {
            Card { BasicText("No application has asked for anything.", style = Ambient.label) }
        } else {
            for (app in withGrants) {
                Card {
                    BasicText(app.name, style = Ambient.body.copy(fontSize = 15.sp))
                    Spacer(Modifier.height(6.dp))
                    // One row per permission entry of this app, in the map's iteration order. The
                    // state is shown as its lowercased enum name, e.g. GRANTED reads "granted".
                    for ((perm, state) in grants[app.appId].orEmpty()) {
                        Row(
                            Modifier.fillMaxWidth().padding(vertical = 2.dp),
                            horizontalArrangement = Arrangement.SpaceBetween,
                        ) {
                            BasicText(label(perm), style = Ambient.label)
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                BasicText(
                                    state.name.lowercase(),
                                    style = Ambient.readout.copy(
                                        color = if (state == GrantState.GRANTED) Ambient.ok
                                        else Ambient.textLo,
                                    ),
                                )
                                // Only a GRANTED entry gets the trash control and the ok colour.
                                // Every other state is drawn in textLo with nothing to tap.
                                if (state == GrantState.GRANTED) {
                                    Spacer(Modifier.width(10.dp))
                                    Box(
                                        Modifier.size(24.dp).then(tap {
                                            // Revokes by appId and permission. The row changes
                                            // only once the grants flow emits the updated map.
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
            // One row per device provider, keyed by deviceId. The provider's wire string is both
            // the shown value and the input to stateColour.
            for (p in host.devices.providers) {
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
        // stateRoot is shown verbatim as the storage location.
        Card { KeyValue("State", stateRoot) }
        Spacer(Modifier.height(14.dp))

        // ── PHONE & COMMUNICATIONS ────────────────────────────────────────
        SectionLabel("PHONE & COMMUNICATIONS")
        Card {
            // A null telephony or a null line both fall through to "NOT PROVISIONED". The value is
            // always drawn in textLo, even when a line is present.
            KeyValue(
                "Ambient Line",
                host.telephony?.line ?: "NOT PROVISIONED",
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

        // Full-width, drawn in the bad colour, and it calls onSignOut directly.
        Action("Sign out", Modifier.fillMaxWidth(), "signout", Ambient.bad, onClick = onSignOut)
        Spacer(Modifier.height(26.dp))
    }
}

/**
 * The surface shown when a tile is opened but the application is not built yet.
 *
 * The id, version and permissions shown below are the application's registered ones; only its
 * interior is missing.
 */
@Composable
private fun NotBuiltYet(app: AmbientApp) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 26.dp, vertical = 0.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Spacer(Modifier.height(50.dp))
        // The app's registered icon at 35% alpha, dimmed to match the unbuilt state.
        AmbientGlyph(app.icon, 38.dp, tint = Ambient.text.copy(alpha = 0.35f))
        Spacer(Modifier.height(18.dp))
        BasicText("Not built yet", style = Ambient.title.copy(fontSize = 18.sp))
        Spacer(Modifier.height(8.dp))
        BasicText(
            blockedBecause(app.appId),
            style = Ambient.body.copy(color = Ambient.textLo, fontSize = 14.5.sp),
        )
        Spacer(Modifier.height(20.dp))

        Card {
            KeyValue("Application id", app.appId)
            KeyValue("Version", app.version)
            KeyValue("Arrives", app.phase)
            // Lowercased enum names joined by ", ", e.g. two permissions give "a, b". With no
            // permissions the join yields an empty string, which ifEmpty turns into "none".
            KeyValue(
                "Permissions",
                app.permissions.joinToString(", ") { it.name.lowercase() }.ifEmpty { "none" },
            )
        }
        Spacer(Modifier.height(26.dp))
    }
}

/**
 * Maps an appId to the reason its screen is missing. Only the four listed ids get a specific
 * explanation; every other id, including any later unbuilt app, gets the generic sentence.
 */
private fun blockedBecause(appId: String): String = when (appId) {
    "com.daldavex.camera" ->
        "There is no camera provider on this machine. The device layer has a slot for one; " +
            "CameraX fills it in Phase 8."
    "com.daldavex.wallet" ->
        "Credits and payouts need a payments backend to be the record of. " +
            "Nothing here would be the authority for a balance."
    "com.daldavex.browser" ->
        "A browser needs a web engine, and commonMain has none. On Android this becomes a " +
            "WebView — the one place a WebView is legitimate, because the application IS a browser."
    "com.daldavex.fulllobby" ->
        "The operator terminal needs an authenticated session against the FullLobby control " +
            "plane, and a provisioned line to take calls on. Both arrive with the Ambient Line Authority."
    else -> "Registered with the machine — id, version and permissions are real — but its interior is not built."
}

// A selectable row that shows a scheme's colour swatch, its label and a check mark when selected.
@Composable
private fun SchemeRow(scheme: AmbientScheme, selected: Boolean, onPick: () -> Unit) {
    // The palette comes from the row's own scheme, not the active one, so every row previews its
    // own colours whichever is selected.
    val pal = paletteFor(scheme)
    Row(
        Modifier
            .fillMaxWidth()
            .padding(vertical = 7.dp)
            .then(tap { onPick() }),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A little swatch previewing the scheme's ink and text colours.
        Box(
            Modifier
                .size(34.dp, 22.dp)
                .clip(RoundedCornerShape(4.dp))
                .background(pal.ink)
                .border(1.dp, if (selected) Ambient.accent2 else pal.glassLine, RoundedCornerShape(4.dp)),
            contentAlignment = Alignment.Center,
        ) {
            // A short bar in the scheme's text colour, drawn on its ink ground, previews text
            // contrast.
            Box(
                Modifier
                    .size(16.dp, 3.dp)
                    .clip(RoundedCornerShape(2.dp))
                    .background(pal.text),
            )
        }
        Spacer(Modifier.width(12.dp))
        BasicText(scheme.label, Modifier.weight(1f), style = Ambient.body.copy(fontSize = 15.sp))
        if (selected) AmbientGlyph("check", 16.dp, Ambient.accent2)
    }
}

/**
 * A tappable row with glyph, title and detail; the whole row, not only the glyph, carries the tap
 * modifier.
 */
@Composable
private fun ActionRow(icon: String, title: String, detail: String, tint: Color, onTap: () -> Unit) {
  Row(
    modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp).then(tap { onTap() }),
    verticalAlignment = Alignment.CenterVertically,
  ) {
    AmbientGlyph(icon, 18.dp, tint)
    Spacer(Modifier.width(12.dp))
    Column(Modifier.weight(1f)) {
      BasicText(title, style = Ambient.body.copy(color = tint, fontSize = 15.sp))
      Spacer(Modifier.height(2.dp))
      BasicText(detail, style = Ambient.label.copy(color = Ambient.textLo, fontSize = 12.5.sp))
    }
  }
}

/** The outcome of assigning a number to this machine's line. */
private sealed interface LineAssignResult {
  /**
   * Assigned carries no data; the caller sets its own saved flag on it.
   */
  data object Assigned : LineAssignResult
  /**
   * message is shown to the user verbatim as the error line.
   */
  data class Rejected(val message: String) : LineAssignResult
}

/** Binds [number] to this machine's line, or says why it can't. */
private fun MachineHost.assignLine(number: String): LineAssignResult {
  // A number that LineBinding.normalise cannot read is rejected with a fixed message. Otherwise
  // the normalised value, not the raw input, is what gets stored.
  val clean = LineBinding.normalise(number) ?: return LineAssignResult.Rejected("that is not a number")
  // Writes straight to the host's line binding. Nothing here checks whether another machine holds
  // the number.
  lineBinding.set(clean)
  return LineAssignResult.Assigned
}

/**
 * Shows this machine's `line` binding and lets the user assign a number to it.
 */
@Composable
private fun LineSection(host: MachineHost) {
  // An overload that edits the bound number directly, with no claim code.
  val scope = rememberCoroutineScope()
  val number by host.lineBinding.line.collectAsState()
  // Keyed on number: when the bound line changes, the draft is recreated from it (or "" for null),
  // discarding anything typed.
  val draft = remember(number) { mutableStateOf(number ?: "") }
  val pending = remember { mutableStateOf("") }
  val working = remember { mutableStateOf(false) }
  val error = remember { mutableStateOf<String?>(null) }
  // saved is only ever set to true in this composable, so after one success the confirmation line
  // stays as long as this composition lives.
  val saved = remember { mutableStateOf(false) }
  // Only the last ten digits of the input are kept.
  val digits = draft.value.filter { it.isDigit() }.takeLast(10)

  Card {
    Row(verticalAlignment = Alignment.CenterVertically) {
      AmbientGlyph("◉", 16.dp, Ambient.textHi.copy(alpha = 0.8f))
      Spacer(Modifier.width(10.dp))
      Column(Modifier.weight(1f)) {
        BasicText("This machine's number", style = Ambient.body.copy(color = Ambient.textHi))
        BasicText(
          "stable, per machine, in a cluster",
          style = Ambient.label.copy(color = Ambient.textLo, fontSize = 12.5.sp),
        )
      }
      // The badge follows the collected line value, not the saved flag, so it also shows for a
      // number bound elsewhere.
      if (number != null) {
        BasicText(
          "assigned",
          style = Ambient.label.copy(color = Ambient.ok, letterSpacing = 0.1.em),
        )
      }
    }
    Spacer(Modifier.height(12.dp))
    Row(verticalAlignment = Alignment.CenterVertically) {
      // Typing clears any error at once, so a stale rejection never sits under new input.
      Field(
        value = draft.value,
        onChange = {
          draft.value = it
          error.value = null
        },
        placeholder = "digits only",
        enabled = !working.value,
        onSubmit = {
          if (!working.value && digits.isNotEmpty()) {
            // Submitting from the keyboard runs the same guarded assignment as the button. With no
            // digits, e.g. a draft of "abc", nothing is launched.
            scope.launch {
              working.value = true
              // Success sets saved and clears the error. A rejection keeps the draft and shows the
              // helper's message.
              when (val result = host.assignLine(digits)) {
                is LineAssignResult.Assigned -> { saved.value = true; error.value = null }
                is LineAssignResult.Rejected -> error.value = result.message
              }
              working.value = false
            }
          }
        },
        accent = Ambient.ok,
      )
      Spacer(Modifier.width(8.dp))
      PillButton(
        text = if (working.value) "…" else if (number == null) "Assign" else "Save",
        color = Ambient.ok,
        enabled = !working.value && digits.isNotEmpty(),
      ) {
        scope.launch {
          working.value = true
          // Sends the filtered last ten digits, not the raw draft: only digits count, so
          // "12345678901" sends "2345678901".
          when (val result = host.assignLine(digits)) {
            is LineAssignResult.Assigned -> { saved.value = true; error.value = null }
            is LineAssignResult.Rejected -> error.value = result.message
          }
          working.value = false
        }
      }
    }
    // The error line shows only while error is non-null. It is drawn in the bad colour at 11 sp.
    error.value?.let {
      Spacer(Modifier.height(8.dp))
      BasicText(it, style = Ambient.label.copy(color = Ambient.bad, fontSize = 11.sp))
    }
    if (saved.value) {
      Spacer(Modifier.height(8.dp))
      BasicText("bound — the number outlives this reflash", style = Ambient.label.copy(color = Ambient.ok, fontSize = 11.sp))
    }
  }
}

// Card with this machine's line and room, fields to claim a number with a claim code,
// and a release action once a line is held.
@Composable
private fun LineSection(host: MachineHost, room: String) {
    // Claims a line with a number and a code, and can release a held one. The state holders are
    // passed to claimMachineLine, which writes results back into them.
    val scope = rememberCoroutineScope()
    val line by host.lineBinding.line.collectAsState()
    val numberState = remember { mutableStateOf("") }
    // number is a delegate over numberState. The field reads and writes it through the delegate,
    // while the helper receives the holder itself, so both work on the same value.
    var number by numberState
    val codeState = remember { mutableStateOf("") }
    var code by codeState
    val claimingState = remember { mutableStateOf(false) }
    var claiming by claimingState
    var message by remember { mutableStateOf<String?>(null) }
    val isErrorState = remember { mutableStateOf(false) }
    var isError by isErrorState
    // outcome is written by the claim helper and copied into message once the helper returns.
    val outcome = remember { mutableStateOf("") }

    Card {
        SectionLabel("YOUR LINE")
        KeyValue(
            "This machine",
            line?.takeIf { it.isNotBlank() } ?: "no line",
            if (line.isNullOrBlank()) Ambient.textLo else Ambient.ok,
        )
        // An empty room shows "—". Any other room gets a prefix, e.g. "7" shows as "ambient-7".
        KeyValue("Room", if (room.isEmpty()) "—" else "ambient-$room")

        Spacer(Modifier.height(12.dp))
        BasicText("Number", style = Ambient.label)
        Spacer(Modifier.height(5.dp))
        Field(number, placeholder = "+1 918 555 0100", onChange = { number = it })

        Spacer(Modifier.height(10.dp))
        BasicText("Claim code", style = Ambient.label)
        Spacer(Modifier.height(5.dp))
        Field(
            code,
            placeholder = "from whoever provisioned the line",
            onChange = { code = it },
        )

        Spacer(Modifier.height(12.dp))
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Ready needs no claim in flight and both fields non-blank; a field of only spaces
            // counts as blank. The button greys out when it is not ready.
            val ready = !claiming && number.isNotBlank() && code.isNotBlank()
            Box(
                Modifier
                    .weight(1f)
                    .clip(RoundedCornerShape(10.dp))
                    .background(if (ready) Ambient.accent else Ambient.text.copy(alpha = 0.07f))
                    .then(
                        tap(ready) {
                            // Both are set on the tap itself, before the coroutine starts. The
                            // label switches to "Claiming…" at once, and ready goes false, so the
                            // button stops being ready for a second claim.
                            claiming = true
                            message = null
                            scope.launch {
                                // The helper reports the outcome, clears the code and resets
                                // claiming; a failure keeps the number for a retry.
                                claimMachineLine(host, numberState, codeState, isErrorState, outcome, claimingState)
                                // isError, set through isErrorState by the helper, decides whether
                                // this message is drawn in the bad or ok colour.
                                message = outcome.value
                            }
                        }
                    )
                    .padding(vertical = 13.dp),
                contentAlignment = Alignment.Center,
            ) {
                BasicText(
                    if (claiming) "Claiming…" else "Claim this line",
                    style = Ambient.body.copy(color = Ambient.textHi, fontSize = 15.sp),
                )
            }
            // Release appears only while a non-blank line is bound, the same test that colours the
            // line row ok.
            if (!line.isNullOrBlank()) {
                Box(
                    Modifier
                        .clip(RoundedCornerShape(10.dp))
                        .background(Ambient.text.copy(alpha = 0.07f))
                        .then(
                            tap {
                                // Release does not wait for a result, so the message reports
                                // success without checking the outcome.
                                host.releaseLine()
                                message = "this machine let the line go"
                                // Resets any earlier error flag, so the release message is drawn
                                // in the ok colour.
                                isError = false
                            }
                        )
                        .padding(horizontal = 16.dp, vertical = 13.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    BasicText(
                        "Release",
                        style = Ambient.body.copy(color = Ambient.textLo, fontSize = 15.sp),
                    )
                }
            }
        }

        // Shown only while message is non-null. A new claim clears it first, so the old text
        // disappears until the new outcome arrives.
        message?.let {
            Spacer(Modifier.height(10.dp))
            BasicText(
                it,
                style =
                    Ambient.label.copy(
                        color = if (isError) Ambient.bad else Ambient.ok,
                        fontSize = 12.5.sp,
                    ),
            )
        }
    }
}

/**
 * Reads the current grants map through its State holder, for callers that hold the holder rather
 * than a delegated value.
 */
private fun settingsGrants(
  state: State<Map<String, Map<AmbientPermission, GrantState>>>,
): Map<String, Map<AmbientPermission, GrantState>> = state.value

/**
 * Reads the current line input through its State holder.
 */
private fun lineInput(state: State<String>): String = state.value

/**
 * Writes line input through a MutableState holder, so a function that holds only the holder can
 * update the field.
 */
private fun setLineInput(state: MutableState<String>, s: String) {
  state.value = s
}

/**
 * Writes a result string through a MutableState holder; the holder's reader sees the new value.
 */
internal fun setLineResult(state: MutableState<String>, s: String) {
  state.value = s
}

/**
 * Writes an error through a MutableState holder, where null means no error to show.
 */
internal fun setLineError(state: MutableState<String?>, s: String?) {
  state.value = s
}
