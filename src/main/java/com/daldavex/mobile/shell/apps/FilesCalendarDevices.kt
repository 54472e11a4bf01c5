/*
 * Draws three shell screens in Compose: a file browser over the host's optional storage namespace,
 * a local calendar where events can be added and removed, and a read-only panel of machine
 * identity and link state. The file browser keeps three pieces of remembered state: the current
 * directory, an open file, and a refresh counter. Its listing is recomputed whenever the directory
 * or the counter changes, and the create actions bump the counter so new entries show up. The
 * calendar collects the host's event flow and derives its upcoming and past lists from it. The
 * devices panel only reads fields from the readout.
 */
package com.daldavex.mobile.shell.apps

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
import com.daldavex.mobile.shell.MachineReadout

@Composable
fun FilesApp(host: MachineHost, readout: MachineReadout) {
    // When the host exposes no file access, the whole screen is a single empty state and the
    // function returns before any remembered state is created.
    val files = host.files
    if (files == null) {
        EmptyState(
            "folder", "No filesystem",
            "This machine has no browsable storage namespace."
        )
        return
    }
    // An empty string means the namespace root. Deeper directories are '/'-joined paths, which the
    // breadcrumb and the create actions build on.
    var dir by remember { mutableStateOf("") }
    // Holds the (display name, contents) pair of a file being viewed. While it is non-null, the
    // viewer replaces the listing entirely.
    var open by remember { mutableStateOf<Pair<String, String>?>(null) }
    // The listing is keyed only on dir and this counter, so it must be incremented after each
    // write. Otherwise a newly created folder or note would not appear until the directory
    // changed.
    var refresh by remember { mutableStateOf(0) }
    val entries = remember(dir, refresh) {
        // Any exception from list is swallowed into an empty list, so a failing directory looks
        // the same as an empty one.
        runCatching { files.list(dir) }.getOrDefault(emptyList())
    }

    // Copied into a local val because a delegated var cannot be smart-cast to non-null.
    val viewing = open
    if (viewing != null) {
        Column(Modifier.fillMaxSize().padding(horizontal = 18.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Back clears only the open file, so the listing reappears at the same directory.
                Box(
                    Modifier.size(28.dp).then(tap { open = null }),
                    contentAlignment = Alignment.Center
                ) { AmbientGlyph("back", 17.dp, Ambient.text) }
                Spacer(Modifier.width(6.dp))
                BasicText(viewing.first, style = Ambient.body.copy(fontSize = 15.sp), maxLines = 1)
            }
            Spacer(Modifier.height(10.dp))
            Column(
                Modifier.fillMaxSize().verticalScroll(rememberScrollState())
            ) {
                BasicText(viewing.second, style = Ambient.readout.copy(fontSize = 12.5.sp))
                Spacer(Modifier.height(30.dp))
            }
        }
        return
    }

    Column(Modifier.fillMaxSize().padding(horizontal = 18.dp)) {
        // Breadcrumb.
        Row(verticalAlignment = Alignment.CenterVertically) {
            if (dir.isNotEmpty()) {
                // Going up drops the last path segment. For example, "a/b" becomes "a". "a" has no
                // '/', so the default "" is returned and the view goes back to the root.
                Box(
                    Modifier.size(28.dp).then(
                        tap { dir = dir.substringBeforeLast('/', "") }
                    ),
                    contentAlignment = Alignment.Center
                ) { AmbientGlyph("back", 17.dp, Ambient.text) }
                Spacer(Modifier.width(4.dp))
            }
            // At the root the breadcrumb shows a fixed namespace caption. Deeper, it shows the
            // path prefixed with "S0 /".
            BasicText(
                if (dir.isEmpty()) "S0  ·  machine namespace" else "S0 / $dir",
                style = Ambient.readout.copy(color = Ambient.textMid, fontSize = 13.5.sp),
                maxLines = 1
            )
        }
        Spacer(Modifier.height(6.dp))
        BasicText(
            files.rootLabel,
            style = Ambient.label.copy(color = Ambient.textFaint, fontSize = 11.5.sp)
        )
        Spacer(Modifier.height(10.dp))

        // This branch also covers a listing that threw, because of the runCatching fallback above.
        if (entries.isEmpty()) {
            EmptyState(
                "folder",
                if (dir.isEmpty()) "The namespace is empty" else "Empty folder",
                "Nothing has written here yet. The machine's own state lives " +
                    "beside this namespace, not inside it."
            )
        } else {
            // weight(1f) lets the scrolling list take only the height left over, which keeps the
            // action row visible below it.
            Column(
                Modifier.weight(1f).verticalScroll(rememberScrollState())
            ) {
                for (entry in entries) {
                    // The subtitle column shows "folder" for directories and a rounded size for
                    // files.
                    ListRow(
                        entry.name,
                        if (entry.isDirectory) "folder" else humanSize(entry.sizeBytes),
                        leading = {
                            Box(Modifier.size(30.dp), contentAlignment = Alignment.Center) {
                                AmbientGlyph(
                                    if (entry.isDirectory) "folder" else "file",
                                    17.dp,
                                    if (entry.isDirectory) Ambient.accent2 else Ambient.textLo
                                )
                            }
                        },
                        onClick = {
                            if (entry.isDirectory) {
                                // The entry's path becomes the new current directory, so the
                                // listing is re-run for it.
                                dir = entry.path
                            } else {
                                // If readText returns null, the tap does nothing and the viewer
                                // stays closed.
                                val text = files.readText(entry.path)
                                if (text != null) open = entry.name to text
                            }
                        }
                    )
                }
                Spacer(Modifier.height(20.dp))
            }
        }

        Row(
            Modifier.fillMaxWidth().padding(vertical = 10.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top
        ) {
            // Picks the smallest n whose "folder-n" name is not among the entries already listed.
            // For example, if folder-1 and folder-2 exist, it creates folder-3. Files count too,
            // because only names are compared. The new path is prefixed with dir unless at the
            // root.
            Action(
                "New folder",
                modifier = Modifier.weight(1f),
                glyph = "plus",
                onClick = {
                    val base = "folder"
                    var n = 1
                    while (entries.any { it.name == "$base-$n" }) n++
                    files.mkdir(if (dir.isEmpty()) "$base-$n" else "$dir/$base-$n")
                    refresh++
                }
            )
            // Uses the same lowest-free-number search as New folder, but over "note-n.txt" names,
            // then writes a fixed one-line text into that file in the current directory.
            Action(
                "Write note",
                modifier = Modifier.weight(1f),
                glyph = "doc",
                onClick = {
                    var n = 1
                    while (entries.any { it.name == "note-$n.txt" }) n++
                    val name = if (dir.isEmpty()) "note-$n.txt" else "$dir/note-$n.txt"
                    files.writeText(
                        name,
                        "Written by Ambient OS Mobile into the machine's S0 namespace.\n"
                    )
                    refresh++
                }
            )
        }
    }
}

/**
 * Uses integer division, so sizes are truncated rather than rounded. For example, 1536 bytes shows
 * "1 KB" and 1048575 shows "1023 KB". Anything at or above 1024 × 1024 is shown in MB.
 */
private fun humanSize(bytes: Long): String = when {
    bytes < 1024 -> "$bytes B"
    bytes < 1024 * 1024 -> "${bytes / 1024} KB"
    else -> "${bytes / (1024 * 1024)} MB"
}

// ─────────────────────────────────────────────────────────────────────────────
// Calendar.
// ─────────────────────────────────────────────────────────────────────────────

@Composable
fun CalendarApp(host: MachineHost, today: String) {
    // Recomposes whenever the calendar's event flow emits, for example after add or remove.
    val events by host.calendar.events.collectAsState()
    var adding by remember { mutableStateOf(false) }
    var title by remember { mutableStateOf("") }
    // Starts at today and is not cleared after saving, so the next event defaults to the previous
    // date.
    var date by remember { mutableStateOf(today) }
    var time by remember { mutableStateOf("") }

    // Upcoming events come from the calendar itself rather than from filtering here. Listing
    // events as a key makes this re-query after every change.
    val upcoming = remember(events, today) {
        host.calendar.upcoming(today, 30)
    }
    val past = remember(events, today) {
        // The dates are compared as strings. For zero-padded yyyy-mm-dd values, as the date field
        // asks for, string order matches date order. The result reverses the order the events
        // arrive in.
        events.filter { it.date < today }.reversed()
    }

    Column(Modifier.fillMaxSize().padding(horizontal = 18.dp)) {
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Column {
                BasicText("Today", style = Ambient.label)
                BasicText(today, style = Ambient.title.copy(fontSize = 19.sp))
            }
            // Toggles the add form. Its glyph switches to "back" while the form is open.
            Box(
                Modifier.size(38.dp).clip(CircleShape)
                    .then(tap { adding = !adding }),
                contentAlignment = Alignment.Center
            ) { AmbientGlyph(if (adding) "back" else "plus", 18.dp, Ambient.accent2) }
        }
        Spacer(Modifier.height(14.dp))

        if (adding) {
            SectionLabel("NEW EVENT")
            Field(title, "Title", { title = it })
            Spacer(Modifier.height(8.dp))
            Field(date, "Date (yyyy-mm-dd)", { date = it })
            Spacer(Modifier.height(8.dp))
            Field(time, "Time (hh:mm, optional)", { time = it })
            Spacer(Modifier.height(12.dp))
            // Saving is enabled only once the title has non-blank text. The date is trimmed, a
            // blank time becomes null, and the title is passed as typed. Afterwards the title and
            // time are cleared and the form closes.
            Action(
                "Save", Modifier.fillMaxWidth(), glyph = "check",
                tint = Ambient.ok, enabled = title.isNotBlank(),
                onClick = {
                    host.calendar.add(
                        date.trim(),
                        time.trim().ifBlank { null },
                        title
                    )
                    title = ""; time = ""; adding = false
                }
            )
        } else if (events.isEmpty()) {
            // Shown only when the form is closed and there are no events at all, past or upcoming.
            EmptyState(
                "workspace", "Nothing scheduled",
                "The calendar is local to this machine. There is no account to " +
                    "synchronise with yet."
            )
        } else {
            Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
                if (upcoming.isNotEmpty()) {
                    SectionLabel("UPCOMING")
                    for (event in upcoming) {
                        // The subtitle joins date, time and detail, skipping any that are null.
                        ListRow(
                            event.title,
                            listOfNotNull(event.date, event.time, event.detail)
                                .joinToString("  ·  "),
                            leading = {
                                Box(Modifier.size(30.dp), contentAlignment = Alignment.Center) {
                                    AmbientGlyph("workspace", 17.dp, Ambient.accent2)
                                }
                            },
                            trailing = {
                                Box(
                                    Modifier.size(30.dp).then(
                                        tap { host.calendar.remove(event.id) }
                                    ),
                                    contentAlignment = Alignment.Center
                                ) { AmbientGlyph("trash", 14.dp, Ambient.text.copy(alpha = 0.35f)) }
                            }
                        )
                    }
                }
                if (past.isNotEmpty()) {
                    Spacer(Modifier.height(14.dp))
                    SectionLabel("PAST")
                    for (event in past) {
                        // Past rows are dimmed and have no remove button. They omit the detail
                        // field.
                        ListRow(
                            event.title,
                            listOfNotNull(event.date, event.time).joinToString("  ·  "),
                            leading = {
                                Box(Modifier.size(30.dp), contentAlignment = Alignment.Center) {
                                    AmbientGlyph("workspace", 17.dp, Ambient.textLo)
                                }
                            },
                            titleColour = Ambient.textLo
                        )
                    }
                }
                Spacer(Modifier.height(24.dp))
            }
        }
    }
}

// ─────────────────────────────────────────────────────────────────────────────
// Devices — this machine's identity, and the state of the network it is on.
// ─────────────────────────────────────────────────────────────────────────────

@Composable
fun DevicesApp(readout: MachineReadout) {
    // The scroll modifier is applied before padding, so the padding sits inside the scrolling
    // content.
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 18.dp)
    ) {
        SectionLabel("THIS MACHINE")
        Card {
            KeyValue("EnumID", readout.enumId)
            // The state value is always drawn in the warning colour, whatever it holds.
            KeyValue("State", readout.enumIdState, Ambient.warn)
            KeyValue("Model", readout.machineModel)
        }

        Spacer(Modifier.height(14.dp))
        SectionLabel("AMBIENT NETWORK")
        Card {
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                // The dot and the status text at the end of the row share one colour, chosen by
                // stateColour from the network state string.
                Box(
                    Modifier.size(8.dp).clip(CircleShape)
                        .background(Ambient.stateColour(readout.ambientNetwork))
                )
                Spacer(Modifier.width(10.dp))
                Column(Modifier.weight(1f)) {
                    // A null peer is shown as "no peer".
                    BasicText(
                        readout.ambientPeer ?: "no peer",
                        style = Ambient.body.copy(fontSize = 16.sp)
                    )
                    BasicText(
                        readout.ambientNetworkDetail,
                        style = Ambient.label.copy(fontSize = 12.5.sp)
                    )
                }
                BasicText(
                    readout.ambientNetwork,
                    style = Ambient.readoutHi.copy(color = Ambient.stateColour(readout.ambientNetwork))
                )
            }
        }
        Spacer(Modifier.height(10.dp))
        Card {
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                // Same layout as the network card, but coloured from the coupling state.
                Box(
                    Modifier.size(8.dp).clip(CircleShape)
                        .background(Ambient.stateColour(readout.coupling))
                )
                Spacer(Modifier.width(10.dp))
                Column(Modifier.weight(1f)) {
                    BasicText("Action Bus", style = Ambient.body.copy(fontSize = 16.sp))
                    BasicText(
                        readout.couplingDetail,
                        style = Ambient.label.copy(fontSize = 12.5.sp)
                    )
                }
                BasicText(
                    readout.coupling,
                    style = Ambient.readoutHi.copy(color = Ambient.stateColour(readout.coupling))
                )
            }
        }

        Spacer(Modifier.height(14.dp))
        SectionLabel("CONTINUITY")
        Card {
            // Only text and a chevron glyph are drawn here; no tap modifier is attached.
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    BasicText("Support", style = Ambient.body.copy(fontSize = 16.sp))
                    BasicText(
                        "A direct support line is in preparation. Until it is live, " +
                            "we will see this as a support or care matter if you contact us.",
                        style = Ambient.label.copy(fontSize = 12.5.sp, lineHeight = 18.sp)
                    )
                }
                AmbientGlyph("chevron", 14.dp, Ambient.textLo)
            }
        }
        Spacer(Modifier.height(10.dp))
        // Like the support card, this one shows static text and a chevron and attaches no tap
        // modifier.
        Card {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    BasicText(
                        "Legal and Privacy",
                        style = Ambient.body.copy(fontSize = 16.sp)
                    )
                    BasicText(
                        "Privacy Policy, Terms of Service, third-party licenses " +
                            "and the legal entity destination held when this build " +
                            "was produced. A public entity page is in preparation " +
                            "and will be reachable from the About destination when " +
                            "it is live.",
                        style = Ambient.label.copy(fontSize = 12.5.sp, lineHeight = 18.sp)
                    )
                }
                AmbientGlyph("chevron", 14.dp, Ambient.textLo)
            }
        }
        Spacer(Modifier.height(26.dp))
    }
}
