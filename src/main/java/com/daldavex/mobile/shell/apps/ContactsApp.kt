/*
 * Shows the machine's contacts as a searchable list and includes a form for adding new ones. The
 * contacts list is collected from host.contacts as state, and search results are recomputed
 * whenever that list or the query changes. A round button flips the adding flag to swap the list
 * for the AddContact form. Saving calls add and hands control back through onDone. Favourite
 * toggles and deletions also go straight to host.contacts, so nothing is edited locally.
 */
package com.daldavex.mobile.shell.apps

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
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.daldavex.mobile.runtime.MachineHost
import com.daldavex.mobile.shell.Ambient
import com.daldavex.mobile.shell.AmbientGlyph

@Composable
fun ContactsApp(host: MachineHost) {
    val contacts by host.contacts.contacts.collectAsState()
    var query by remember { mutableStateOf("") }
    var adding by remember { mutableStateOf(false) }
    // search reads from host.contacts, not from the collected value, so contacts is used as a
    // remember key only to force a re-search when the stored list changes. Without that key, an
    // add, remove or favourite change would keep showing stale results until the query was edited.
    val results = remember(contacts, query) { host.contacts.search(query) }

    Column(Modifier.fillMaxSize().padding(horizontal = 18.dp)) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Box(Modifier.weight(1f)) { Field(query, "Search", { query = it }) }
            Spacer(Modifier.width(9.dp))
            // The same button opens and closes the form, and its glyph shows back while the form
            // is open.
            Box(
                Modifier.size(40.dp).clip(CircleShape).then(tap { adding = !adding }),
                contentAlignment = Alignment.Center,
            ) { AmbientGlyph(if (adding) "back" else "plus", 19.dp, Ambient.accent2) }
        }
        Spacer(Modifier.height(12.dp))

        if (adding) {
            AddContact(host) { adding = false }
            // This ends the Column's content early, so while adding, only the search row and the
            // form are composed; neither the empty state nor the list is.
            return@Column
        }

        // A query made only of spaces counts as blank and shows "No contacts" rather than a
        // no-match message.
        if (results.isEmpty()) {
            EmptyState(
                "user",
                if (query.isBlank()) "No contacts" else "Nothing matches \"$query\"",
                "Contacts are held by the machine and shared with Phone, Messages and Nova.",
            )
        } else {
            Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
                // The subtitle joins whichever of number and company are non-null. For example,
                // number "555" with no company gives "555", and with both null the empty string
                // becomes "no number".
                results.forEach { contact ->
                    ListRow(
                        title = contact.name,
                        subtitle = listOfNotNull(contact.number, contact.company)
                            .joinToString("  ·  ").ifBlank { "no number" },
                        leading = { Avatar(contact.initials, 38.dp) },
                        trailing = {
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                Box(
                                    Modifier.size(30.dp).then(tap {
                                        // This writes the negation of the favourite value captured
                                        // when the row was composed, and the check glyph's colour
                                        // reflects that value.
                                        host.contacts.setFavourite(contact.id, !contact.favourite)
                                    }), contentAlignment = Alignment.Center,
                                ) {
                                    AmbientGlyph(
                                        "check", 15.dp,
                                        if (contact.favourite) Ambient.ok else Ambient.text.copy(alpha = 0.22f),
                                    )
                                }
                                Box(
                                    Modifier.size(30.dp).then(tap { host.contacts.remove(contact.id) }),
                                    contentAlignment = Alignment.Center,
                                ) { AmbientGlyph("trash", 15.dp, Ambient.text.copy(alpha = 0.35f)) }
                            }
                        },
                    )
                }
                // This gives trailing room below the last row inside the scroll.
                Spacer(Modifier.height(24.dp))
            }
        }
    }
}

@Composable
private fun AddContact(host: MachineHost, onDone: () -> Unit) {
    // The draft fields live only while the form is composed, so closing it with the back button
    // discards what was typed.
    var name by remember { mutableStateOf("") }
    var number by remember { mutableStateOf("") }
    var company by remember { mutableStateOf("") }
    Column(Modifier.fillMaxWidth()) {
        SectionLabel("NEW CONTACT")
        Field(name, "Name", { name = it })
        Spacer(Modifier.height(8.dp))
        Field(number, "Number", { number = it })
        Spacer(Modifier.height(8.dp))
        Field(company, "Company (optional)", { company = it })
        Spacer(Modifier.height(14.dp))
        // Only a name with non-whitespace text is required.
        Action(
            "Save", Modifier.fillMaxWidth(), "check", Ambient.ok,
            enabled = name.isNotBlank(),
        ) {
            // Blank number and company are stored as null, so the list falls back to "no number"
            // instead of an empty subtitle.
            host.contacts.add(name, number.ifBlank { null }, company.ifBlank { null })
            // The caller's callback clears adding, which returns the screen to the list.
            onDone()
        }
        Spacer(Modifier.height(10.dp))
        BasicText(
            "Stored on this machine, in its own storage namespace. Nothing is synchronised " +
                "anywhere — there is no account to synchronise with yet.",
            style = Ambient.label.copy(color = Ambient.textLo, fontSize = 12.5.sp),
        )
    }
}
