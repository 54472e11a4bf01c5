package com.daldavex.mobile.shell.apps

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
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
import com.daldavex.mobile.shell.Ambient
import kotlinx.coroutines.launch

// Card with this machine's line and room, fields to claim a number with a claim code,
// and a release action once a line is held.
@Composable
private fun LineSection(host: MachineHost, room: String) {
    val scope = rememberCoroutineScope()
    val line by host.phoneLine.collectAsState()
    var number by remember { mutableStateOf("") }
    var code by remember { mutableStateOf("") }
    var claiming by remember { mutableStateOf(false) }
    var message by remember { mutableStateOf<String?>(null) }
    var isError by remember { mutableStateOf(false) }

    Card(title = "your line") {
        KeyValue(
            "This machine",
            line?.takeIf { it.isNotBlank() } ?: "no line",
            if (line.isNullOrBlank()) Ambient.textLo else Ambient.ok,
        )
        // An empty room shows a dash instead of "ambient-" with nothing after it.
        KeyValue("Room", if (room.isEmpty()) "—" else "ambient-$room")

        Spacer(Modifier.height(12.dp))
        BasicText("Number", style = Ambient.label)
        Spacer(Modifier.height(5.dp))
        Field(number, placeholder = "+1 918 555 0100", onValueChange = { number = it })

        Spacer(Modifier.height(10.dp))
        BasicText("Claim code", style = Ambient.label)
        Spacer(Modifier.height(5.dp))
        Field(
            code,
            placeholder = "from whoever provisioned the line",
            onValueChange = { code = it },
        )

        Spacer(Modifier.height(12.dp))
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Claiming is blocked while a claim is in flight, so a second tap can't start a
            // parallel claim; blank or whitespace-only fields also keep the button inactive.
            val ready = !claiming && number.isNotBlank() && code.isNotBlank()
            Box(
                Modifier
                    .weight(1f)
                    .clip(RoundedCornerShape(10.dp))
                    .background(if (ready) Ambient.accent else Ambient.text.copy(alpha = 0.07f))
                    .then(
                        tap(ready) {
                            // Set before the coroutine starts so the button disables and shows
                            // "Claiming…" on this same recomposition, and any old message is
                            // cleared.
                            claiming = true
                            message = null
                            scope.launch {
                                val r = host.claimLine(number, code)
                                // Reset on both outcomes, so a failed claim leaves the fields
                                // filled and the button ready for a retry.
                                claiming = false
                                if (r.ok) {
                                    // Fields are cleared only on success; the new line itself
                                    // shows up through host.phoneLine, not through this result.
                                    number = ""
                                    code = ""
                                    message = r.message ?: "claimed"
                                    isError = false
                                } else {
                                    // A failure with no message from the host still reads as a
                                    // full sentence, ending in "say again".
                                    message = "Ambient didn't claim the line — " + (r.message ?: "say again")
                                    isError = true
                                }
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
            // Release is offered only while a non-blank line is held, the same test that shows "no
            // line" above.
            if (!line.isNullOrBlank()) {
                Box(
                    Modifier
                        .clip(RoundedCornerShape(10.dp))
                        .background(Ambient.text.copy(alpha = 0.07f))
                        .then(
                            tap {
                                // Release does not wait for a result, so the message reports
                                // success without checking the outcome, and isError keeps whatever
                                // value the last claim left.
                                host.releaseLine()
                                message = "this machine let the line go"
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

        // The message stays until the next claim or release replaces it; a claim in progress
        // clears it.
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
