/*
 * Renders a messaging screen that switches between a list of conversations and a single
 * conversation. MessagesApp collects the host's message and contact flows, groups messages by peer
 * into threads, and keeps the selected peer in `open`: null shows ThreadList, and a peer shows
 * Thread. Choosing a row in ThreadList sets `open`, and Thread's back action clears it. Thread
 * keeps its own draft and error text, sends through sendThreadMessage in a coroutine, and draws
 * each message with Bubble. A LaunchedEffect marks the open peer's messages read.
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
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.daldavex.mobile.runtime.MachineHost
import com.daldavex.mobile.runtime.device.Message
import com.daldavex.mobile.runtime.device.MessageDirection
import com.daldavex.mobile.runtime.device.MessageTransport
import com.daldavex.mobile.shell.Ambient
import com.daldavex.mobile.shell.AmbientGlyph
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

@Composable
fun MessagesApp(host: MachineHost) {
    // host.messaging is nullable; with no messaging provider the thread list
    // is simply empty, so fall back to a constant empty flow.
    val messages = (host.messaging?.messages ?: MutableStateFlow(emptyList<Message>()))
        .collectAsState()
    val contacts = host.contacts.contacts.collectAsState()
    // Holds the peer of the open thread, or null for the list view; it is remembered, so it
    // survives recomposition but not leaving MessagesApp.
    var open by remember { mutableStateOf<String?>(null) }

    // Regrouped only when the message list changes. Messages are ordered oldest first within a
    // thread, and threads by their newest message. For example, A at 5, B at 9 and A at 12 give A
    // [5, 12] first, since its last is 12, then B [9]. last() cannot fail because groupBy never
    // yields an empty group.
    val threads = remember(messages.value) {
        messages.value.groupBy { it.peer }.map { (peer, msgs) ->
            peer to msgs.sortedBy { it.atMs }
        }.sortedByDescending { it.second.last().atMs }
    }

    // Copied into a local val because a delegated `var` cannot be smart-cast to non-null.
    val openPeer = open
    if (openPeer != null) {
        // The header name comes from the contact, then from the peerName on this peer's first
        // message, and otherwise stays null, so Thread shows the raw peer.
        val contact = host.contacts.byNumber(openPeer)
        val peerName = contact?.name ?: messages.value.firstOrNull { it.peer == openPeer }?.peerName
        Thread(
            peer = openPeer,
            name = peerName,
            messages = threads.firstOrNull { it.first == openPeer }?.second ?: emptyList(),
            host = host,
            onBack = { open = null },
        )
    } else {
        ThreadList(threads = threads, host = host, onOpen = { open = it })
    }

    // Mark read as soon as a thread is actually viewed, and again as messages arrive while it is open.
    LaunchedEffect(openPeer, messages.value) { openPeer?.let { host.messaging?.markRead(it) } }

    // Contact count, recomputed when the contacts change; the value is not used.
    remember(contacts.value) {
        contacts.value.size
    }
}

@Composable
private fun ThreadList(threads: List<Pair<String, List<Message>>>, host: MachineHost, onOpen: (String) -> Unit) {
    // Returns early so the scrolling column is never built for zero threads.
    if (threads.isEmpty()) {
        EmptyState("messages", "No messages", "Messages sent or received on this machine appear here. The developer console can deliver one.")
        return
    }
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 18.dp)) {
        for ((peer, msgs) in threads) {
            // This is the newest message, because each thread is sorted ascending by atMs.
            val last = msgs.last()
            val contact = host.contacts.byNumber(peer)
            // Only inbound messages not yet read count. For example, two unread inbound messages
            // plus any number of outbound ones give a badge of 2.
            val unread = msgs.count { !it.read && it.direction == MessageDirection.INBOUND }
            ListRow(
                title = contact?.name ?: last.peerName ?: peer,
                subtitle = last.body,
                leading = { Avatar(contact?.initials ?: "?", size = 38.dp) },
                trailing = {
                    if (unread > 0) {
                        // The badge is drawn only for a count above zero, so fully read threads
                        // show no trailing content.
                        Box(
                            Modifier.size(18.dp).clip(CircleShape).background(Ambient.accent2),
                            contentAlignment = Alignment.Center,
                        ) {
                            BasicText(unread.toString(), style = Ambient.label.copy(color = Ambient.void, fontSize = 11.5.sp))
                        }
                    }
                },
                onClick = { onOpen(peer) },
            )
        }
        Spacer(Modifier.height(24.dp))
    }
}

@Composable
private fun Thread(peer: String, name: String?, messages: List<Message>, host: MachineHost, onBack: () -> Unit) {
    // Draft and error live only while Thread is composed, so going back to the list discards an
    // unsent draft.
    var draft by remember { mutableStateOf("") }
    var refused by remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()
    val scroll = rememberScrollState()

    Column(Modifier.fillMaxSize()) {
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 18.dp, vertical = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Box(
                Modifier.size(26.dp).clip(CircleShape).then(tap { onBack() }),
                contentAlignment = Alignment.Center,
            ) { AmbientGlyph("back", 17.dp, Ambient.text) }
            Spacer(Modifier.width(8.dp))
            BasicText(name ?: peer, style = Ambient.body.copy(fontSize = 16.sp))
        }

        // weight(1f) gives the message area the height left between the header and the input row,
        // and only this area scrolls.
        Column(
            Modifier.weight(1f).fillMaxWidth().verticalScroll(scroll).padding(horizontal = 18.dp, vertical = 8.dp),
        ) {
            for (m in messages) Bubble(m)
            Spacer(Modifier.height(8.dp))
        }

        Row(Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) {
            Box(Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
                Field(draft, "Message", onChange = { draft = it })
            }
            Spacer(Modifier.width(8.dp))
            // Whitespace-only drafts cannot be sent. The same test picks the button's background
            // alpha.
            val canSend = draft.isNotBlank()
            Box(
                Modifier.size(40.dp).clip(CircleShape).background(
                    if (canSend) Ambient.accent.copy(alpha = 0.3f) else Ambient.accent.copy(alpha = 0.08f),
                ).then(tap(canSend) {
                    // The trimmed body is captured before the draft is cleared, so the coroutine
                    // sends the text that was typed, not the emptied field.
                    val body = draft.trim()
                    draft = ""
                    // `refused` is overwritten on every send. A later success sets it back to null
                    // and removes an earlier error.
                    scope.launch {
                        // A provider that refuses the send says why, instead of crashing the app.
                        refused = runCatching { sendThreadMessage(host, peer, body) }.exceptionOrNull()?.message
                    }
                }),
                contentAlignment = Alignment.Center,
            ) { AmbientGlyph("send", 17.dp, if (draft.isBlank()) Ambient.textLo else Ambient.textHi) }
        }
        refused?.let { BasicText(it, Modifier.padding(horizontal = 18.dp), style = Ambient.label.copy(color = Ambient.bad)) }
    }

    // Keyed on the message count, so this runs on first composition and whenever a message is
    // added or removed. A change to an existing message does not scroll.
    LaunchedEffect(messages.size) {
        scroll.animateScrollTo(scroll.maxValue)
    }
}

@Composable
private fun Bubble(m: Message) {
    // Any direction other than OUTBOUND is drawn as received, aligned to the start.
    val outbound = m.direction == MessageDirection.OUTBOUND
    Row(
        Modifier.fillMaxWidth().padding(vertical = 3.dp),
        horizontalArrangement = if (outbound) Arrangement.End else Arrangement.Start,
    ) {
        Column(horizontalAlignment = if (outbound) Alignment.End else Alignment.Start) {
            Box(
                Modifier.clip(RoundedCornerShape(14.dp))
                    .background(if (outbound) Ambient.accent.copy(alpha = 0.28f) else Ambient.text.copy(alpha = 0.08f))
                    .padding(horizontal = 13.dp, vertical = 9.dp),
                contentAlignment = Alignment.TopStart,
            ) {
                BasicText(m.body, style = Ambient.body.copy(fontSize = 15.sp))
            }
            Spacer(Modifier.height(2.dp))
            // The `when` is used as a value without an else, so each MessageTransport value needs
            // its own branch here.
            val transportLabel = when (m.transport) {
                MessageTransport.SMS -> "SMS"
                MessageTransport.RTC -> "Ambient RTC"
                MessageTransport.FULLLOBBY -> "FullLobby"
            }
            BasicText(transportLabel, style = Ambient.label.copy(color = Ambient.textFaint, fontSize = 11.sp))
        }
    }
}
