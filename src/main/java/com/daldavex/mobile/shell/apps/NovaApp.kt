/*
 * Renders a chat-style assistant screen from the turn list exposed by host.nova, with a text field
 * and round send button at the bottom. Sending clears the draft, sets a busy flag and launches a
 * coroutine that awaits host.nova.ask; when it returns, busy is cleared and an OpenApplication
 * action forwards its app id to onOpenApp. New turns reach the screen only through the collected
 * turns state, not through send's result. Before any turn exists, a column of fixed prompts is
 * shown, each feeding the same send path. Nova's own turns get a coloured dot and a label naming
 * the answer's source, plus the service behind any action.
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
import com.daldavex.mobile.runtime.data.NovaAction
import com.daldavex.mobile.runtime.data.NovaSource
import com.daldavex.mobile.runtime.data.NovaTurn
import com.daldavex.mobile.shell.Ambient
import com.daldavex.mobile.shell.AmbientGlyph
import kotlinx.coroutines.launch

/**
 * Nova — full-screen assistant.
 *
 * A turn where Nova acted — placed a call, sent a message, opened an app —
 * names the service that did it beneath the reply.
 */
@Composable
fun NovaApp(host: MachineHost, onOpenApp: (String) -> Unit) {
    // Collected as Compose state so each new emission recomposes the list; send never appends
    // turns itself and relies on host.nova publishing them here.
    val turns by host.nova.turns.collectAsState()
    var draft by remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    val scroll = rememberScrollState()

    // The guard drops blank input and any send while a request is pending, so this screen runs at
    // most one ask at a time, whether from the field or a suggestion.
    fun send(s: String) {
        if (s.isBlank() || busy) return
        // The draft is emptied before launching, so the field clears at once while the reply is
        // still being awaited.
        draft = ""
        busy = true
        scope.launch {
            val turn = host.nova.ask(s)
            // Only an OpenApplication action leads to navigation; a placed call or sent message is
            // only reported in the turn's source line.
            busy = false
            (turn.action as? NovaAction.OpenApplication)?.let { onOpenApp(it.appId) }
        }
    }

    Column(Modifier.fillMaxSize()) {
        Column(
            Modifier.weight(1f).fillMaxWidth().verticalScroll(scroll)
                .padding(horizontal = 18.dp),
        ) {
            // The suggestions disappear for good once the first turn exists, because turns never
            // shrinks here.
            if (turns.isEmpty()) {
                Suggestions(onPick = ::send)
            } else {
                turns.forEach { Turn(it) }
            }
            // A faint ellipsis stands in for the pending reply until ask returns and busy is
            // reset.
            if (busy) {
                Spacer(Modifier.height(8.dp))
                BasicText("…", style = Ambient.body.copy(color = Ambient.textLo))
            }
            Spacer(Modifier.height(12.dp))
        }

        Row(
            Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Box(Modifier.weight(1f)) {
                Field(draft, "Ask Nova", { draft = it })
            }
            Spacer(Modifier.width(8.dp))
            // Taps are enabled only with non-blank text and no pending request, while the button's
            // alpha and glyph colour depend on the draft alone, so it keeps its active look during
            // a request.
            val armed = draft.isNotBlank() && !busy
            Box(
                Modifier.size(40.dp).clip(CircleShape)
                    .background(Ambient.accent.copy(alpha = if (draft.isBlank()) 0.08f else 0.30f))
                    .then(tap(armed, onClick = { send(draft) })),
                contentAlignment = Alignment.Center,
            ) {
                AmbientGlyph("send", 17.dp, if (draft.isBlank()) Ambient.textLo else Ambient.textHi)
            }
        }
    }

    // Keyed on the turn count, so it runs once per added turn and scrolls to the bottom as
    // measured at that moment.
    LaunchedEffect(turns.size) { scroll.animateScrollTo(scroll.maxValue) }
}

@Composable
private fun Suggestions(onPick: (String) -> Unit) {
    Column(Modifier.fillMaxWidth().padding(top = 20.dp)) {
        AmbientGlyph("nova", 30.dp, Ambient.accent2)
        Spacer(Modifier.height(14.dp))
        BasicText("Nova", style = Ambient.title.copy(fontSize = 21.sp))
        Spacer(Modifier.height(5.dp))
        BasicText(
            "Part of the machine, not an app inside it. These work with no network:",
            style = Ambient.label.copy(fontSize = 13.5.sp),
        )
        Spacer(Modifier.height(16.dp))
        listOf(
            "Call Maren Holt",
            "Text Maren that I'm running late",
            "Open Files",
            "What is my battery?",
            "What machine is this?",
            "Is the Ambient Network connected?",
        ).forEach { s ->
            Box(
                Modifier.fillMaxWidth().padding(vertical = 3.dp)
                    .clip(RoundedCornerShape(11.dp))
                    .background(Ambient.text.copy(alpha = 0.06f))
                    .then(tap(onClick = { onPick(s) }))
                    .padding(horizontal = 13.dp, vertical = 11.dp),
            ) {
                BasicText(s, style = Ambient.body.copy(fontSize = 15.sp))
            }
        }
    }
}

@Composable
private fun Turn(t: NovaTurn) {
    Row(Modifier.fillMaxWidth().padding(vertical = 5.dp),
        horizontalArrangement = if (t.fromPerson) Arrangement.End else Arrangement.Start) {
        Column(
            Modifier.fillMaxWidth(0.9f),
            horizontalAlignment = if (t.fromPerson) Alignment.End else Alignment.Start,
        ) {
            Box(
                Modifier.clip(RoundedCornerShape(14.dp))
                    .background(if (t.fromPerson) Ambient.accent.copy(alpha = 0.26f)
                                 else Ambient.text.copy(alpha = 0.07f))
                    .padding(horizontal = 13.dp, vertical = 10.dp),
            ) {
                BasicText(t.text, style = Ambient.body.copy(fontSize = 15.sp))
            }

            if (!t.fromPerson) {
                // Source line, shown only beneath Nova's own turns.
                Spacer(Modifier.height(3.dp))
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // The dot colour and the label text are both picked from t.source in
                    // exhaustive when expressions, so a new source value must be handled in both
                    // places before this compiles.
                    Box(
                        Modifier.size(5.dp).clip(CircleShape).background(
                            when (t.source) {
                                NovaSource.MACHINE -> Ambient.ok
                                NovaSource.AMBIENT_NETWORK -> Ambient.accent2
                                NovaSource.UNAVAILABLE -> Ambient.warn
                            },
                        ),
                    )
                    Spacer(Modifier.width(6.dp))
                    BasicText(
                        when (t.source) {
                            NovaSource.MACHINE -> "answered by this machine"
                            NovaSource.AMBIENT_NETWORK -> "Ambient Network"
                            NovaSource.UNAVAILABLE -> "no network"
                        } + actionSuffix(t.action),
                        style = Ambient.label.copy(color = Ambient.textFaint, fontSize = 11.5.sp),
                    )
                }
            }
        }
    }
}

/**
 * Gives an empty string for None and otherwise a separator and a service name; for example
 * AMBIENT_NETWORK with SentMessage renders as "Ambient Network  ·  messaging service".
 */
private fun actionSuffix(action: NovaAction): String = when (action) {
    is NovaAction.PlacedCall -> "  ·  telephony service"
    is NovaAction.SentMessage -> "  ·  messaging service"
    is NovaAction.OpenApplication -> "  ·  application service"
    NovaAction.None -> ""
}
