/*
 * Renders a phone screen as a row of tabs over one content pane, which is picked by an integer
 * index and handed a shared dial callback. Call history is collected from the telephony provider's
 * call flow, and contacts from the contacts store, both as Compose state so the panes redraw
 * whenever either flow emits. Every dial path goes through one lambda, which launches the
 * provider's suspending dial on a scope tied to this composable. Recents looks up stored contacts
 * by each call's number, and the keypad looks up the number as it is typed.
 */
package com.daldavex.mobile.shell.apps

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.daldavex.mobile.runtime.MachineHost
import com.daldavex.mobile.runtime.data.Contact
import com.daldavex.mobile.runtime.device.Call
import com.daldavex.mobile.runtime.device.CallDirection
import com.daldavex.mobile.runtime.device.CallDisposition
import com.daldavex.mobile.shell.Ambient
import com.daldavex.mobile.shell.AmbientGlyph
import com.daldavex.mobile.shell.screens.Keypad
import com.daldavex.mobile.shell.screens.formatDuration

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

/**
 * Phone: tabs for favourites, recents, contacts, the keypad and voicemail. Calls are placed
 * through the machine's telephony provider, when it has one.
 */
@Composable
fun PhoneApp(host: MachineHost) {
    // The when branches below select panes by index, so their order must match this list:
    // reordering names without reordering branches shows the wrong pane under a tab.
    val tabs = listOf("Favourites", "Recents", "Contacts", "Keypad", "Voicemail")
    var tab by remember { mutableStateOf(1) } // Recents opens first

    // With no telephony provider, history is collected from an empty list, so Recents shows its
    // empty state instead of failing.
    val calls = host.telephony?.calls ?: MutableStateFlow(emptyList<Call>())
    val callList by calls.collectAsState()
    val contactList by host.contacts.contacts.collectAsState()
    val scope = rememberScope()

    // Click handlers cannot suspend, so dialling is launched as a coroutine; with no provider the
    // launched block does nothing.
    val dial: (String, String?) -> Unit = { number, name ->
        scope.launch { host.telephony?.dial(number, name) }
    }

    Column(Modifier.fillMaxSize()) {
        Tabs(tabs, tab) { tab = it }
        Spacer(Modifier.height(6.dp))
        // weight(1f) gives the pane all the height left after the tabs and spacer.
        Box(Modifier.weight(1f)) {
            // Index 4 and any index outside 0..3 fall to Voicemail.
            when (tab) {
                0 -> Favourites(contactList, dial)
                1 -> Recents(callList, host.contacts::byNumber, dial)
                2 -> ContactList(contactList, dial)
                3 -> Dialler(host, dial)
                else -> Voicemail()
            }
        }
    }
}

/**
 * rememberCoroutineScope keeps one scope across recompositions and cancels it when PhoneApp leaves
 * composition.
 */
@Composable
private fun rememberScope(): CoroutineScope = rememberCoroutineScope()

@Composable
private fun Favourites(contacts: List<Contact>, dial: (String, String?) -> Unit) {
    // Favourites are filtered again on each recomposition, so a change in the store appears when
    // the contacts flow next emits.
    val favs = contacts.filter { it.favourite }
    if (favs.isEmpty()) {
        EmptyState("user", "No favourites", "Mark a contact as a favourite and it appears here.")
        return
    }
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 18.dp)) {
        favs.forEach { c ->
            ListRow(
                title = c.name,
                subtitle = c.number ?: "no number",
                leading = { Avatar(c.initials) },
                onClick = { c.number?.let { dial(it, c.name) } },
                trailing = { CallButton(enabled = c.number != null) { c.number?.let { dial(it, c.name) } } },
            )
        }
        Spacer(Modifier.height(24.dp))
    }
}

@Composable
private fun Recents(
    calls: List<Call>,
    resolve: (String) -> Contact?,
    dial: (String, String?) -> Unit,
) {
    // Live calls are left out, and the rest are reversed so that the last entry in the provider's
    // list is drawn first.
    val history = calls.filterNot { it.isLive }.reversed()
    if (history.isEmpty()) {
        EmptyState(
            "phone", "No calls yet",
            "Calls placed or received on this machine appear here. The developer console can ring it.",
        )
        return
    }
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 18.dp)) {
        history.forEach { call ->
            val contact = resolve(call.number)
            // Only inbound calls use "Missed" as their label, but a missed call of either
            // direction gets the bad colour on its title and glyph.
            val missed = call.disposition == CallDisposition.MISSED
            val sub = buildString {
                append(
                    when (call.direction) {
                        CallDirection.INBOUND -> if (missed) "Missed" else "Incoming"
                        CallDirection.OUTBOUND -> "Outgoing"
                    },
                )
                // Any disposition other than COMPLETED or MISSED adds its lowercased enum name
                // after a dot separator, so completed and missed calls get no suffix.
                call.disposition?.let { if (it != CallDisposition.COMPLETED && !missed) append(" · ${it.name.lowercase()}") }
                val from = call.connectedAtMs
                val to = call.endedAtMs
                // Duration is shown only when both timestamps exist, so calls that never connected
                // have none; for example, connected at 1000 ms and ended at 61000 ms passes 60000
                // to formatDuration.
                if (from != null && to != null) append(" · ${formatDuration(to - from)}")
            }
            ListRow(
                title = contact?.name ?: call.displayName ?: call.number,
                subtitle = sub,
                leading = {
                    Box(Modifier.size(34.dp), contentAlignment = Alignment.Center) {
                        AmbientGlyph("phone", size = 17.dp, tint = if (missed) Ambient.bad else Ambient.textLo)
                    }
                },
                trailing = { CallButton { dial(call.number, contact?.name ?: call.displayName) } },
                titleColour = if (missed) Ambient.bad else Ambient.textHi,
            ) { dial(call.number, contact?.name ?: call.displayName) }
        }
        Spacer(Modifier.height(24.dp))
    }
}

@Composable
private fun ContactList(contacts: List<Contact>, dial: (String, String?) -> Unit) {
    if (contacts.isEmpty()) {
        EmptyState("user", "No contacts", "Add someone in the Contacts application.")
        return
    }
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 18.dp)) {
        contacts.forEach { c ->
            ListRow(
                title = c.name,
                subtitle = c.company ?: c.number ?: "no number",
                leading = { Avatar(c.initials, size = 34.dp) },
                trailing = { CallButton(enabled = c.number != null) { c.number?.let { dial(it, c.name) } } },
            )
        }
        Spacer(Modifier.height(24.dp))
    }
}

@Composable
private fun Dialler(host: MachineHost, dial: (String, String?) -> Unit) {
    var number by remember { mutableStateOf("") }
    // Resolve the typed number to a contact as it is entered.
    val match = remember(number) { host.contacts.byNumber(number) }
    Column(Modifier.fillMaxSize().padding(horizontal = 18.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        Spacer(Modifier.height(12.dp))
        BasicText(number.ifEmpty { " " }, style = Ambient.title.copy(fontSize = 28.sp))
        Spacer(Modifier.height(4.dp))
        BasicText(
            match?.name ?: if (number.isEmpty()) "Enter a number" else " ",
            style = Ambient.label.copy(color = if (match != null) Ambient.accent2 else Ambient.textLo),
        )
        Spacer(Modifier.height(14.dp))
        Keypad(
            onDigit = { if (number.length < 18) number += it },
            onBackspace = { number = number.dropLast(1) },
            onConfirm = { if (number.isNotEmpty()) dial(number, match?.name) },
            confirmEnabled = number.isNotEmpty(),
        )
        Spacer(Modifier.height(14.dp))
        // Show the line calls go out on, or that none is provisioned.
        val line = host.telephony?.line
        // A missing provider or a null line both show the unprovisioned message.
        BasicText(
            if (line != null) "Calling from $line" else "No Ambient Line provisioned — Phase 7",
            style = Ambient.label.copy(color = Ambient.textFaint, fontSize = 12.5.sp),
        )
        Spacer(Modifier.height(16.dp))
    }
}

@Composable
private fun Voicemail() {
    EmptyState(
        "mic",
        "No voicemail",
        "Voicemail needs a line to leave messages on and somewhere to store them. Both arrive with the Ambient Line Authority in Phase 7.",
    )
}

@Composable
private fun CallButton(enabled: Boolean = true, onClick: () -> Unit) {
    // The interaction source is remembered so it stays the same across recompositions; passing
    // indication = null removes any press ripple.
    val source = remember { MutableInteractionSource() }
    Box(
        Modifier.size(34.dp).clip(CircleShape)
            .background(Ambient.ok.copy(alpha = if (enabled) 0.18f else 0.05f))
            .clickable(source, indication = null, enabled = enabled, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        AmbientGlyph("phone", size = 15.dp, tint = if (enabled) Ambient.ok else Ambient.text.copy(alpha = 0.25f))
    }
}
