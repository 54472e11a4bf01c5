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
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.daldavex.mobile.shell.Ambient
import com.daldavex.mobile.shell.MachineReadout

// Scrolling readout screen for this machine: identity and health, the
// per-slot states and the network and eBUS key-value lines.
@Composable
private fun ComputeApp(readout: MachineReadout) {
    // verticalScroll sits before padding, so the horizontal inset scrolls with the content and the
    // whole column is one scrollable area.
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 18.dp)) {
        Card {
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
                Column {
                    BasicText("This machine", style = Ambient.label)
                    BasicText(readout.enumId, style = Ambient.readoutHi.copy(fontSize = 15.sp))
                }
                Column(horizontalAlignment = Alignment.End) {
                    BasicText(readout.health, style = Ambient.readoutHi.copy(color = Ambient.stateColour(readout.health)))
                    BasicText("generation ${readout.generation}", style = Ambient.label.copy(fontSize = 12.5.sp))
                }
            }
        }
        Spacer(Modifier.height(12.dp))
        SectionLabel("MSCAN")
        // One card per slot in list order; an empty slot list leaves the MSCAN heading with no
        // cards under it.
        for (slot in readout.slots) {
            Card {
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    // The dot, the headline colour and the health text all take their colour from
                    // Ambient.stateColour, so a state string maps to one colour everywhere on this
                    // screen.
                    Box(Modifier.size(7.dp).clip(CircleShape).background(Ambient.stateColour(slot.state)))
                    Spacer(Modifier.width(10.dp))
                    // weight(1f) lets the text column take the width left after the 7dp dot and
                    // 10dp gap, so the headline in the inner row is pushed to the right edge.
                    Column(Modifier.weight(1f)) {
                        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
                            BasicText(slot.slot, style = Ambient.readoutHi)
                            BasicText(slot.headline, style = Ambient.readout.copy(color = Ambient.stateColour(slot.state)))
                        }
                        BasicText(slot.provider, style = Ambient.label.copy(fontSize = 12.sp))
                    }
                }
            }
            // The 6dp gap follows every slot card, the last one included, so the 12dp spacer below
            // adds to it.
            Spacer(Modifier.height(6.dp))
        }
        Spacer(Modifier.height(12.dp))
        SectionLabel("AMBIENT NETWORK")
        Card {
            KeyValue("State", readout.ambientNetwork, Ambient.stateColour(readout.ambientNetwork))
            // A null peer is shown as a dash so the row keeps its place instead of vanishing.
            KeyValue("Peer", readout.ambientPeer ?: "—")
            KeyValue("Detail", readout.ambientNetworkDetail)
            // The 8dp gap splits the ambient network lines from the eBUS lines inside the same
            // card.
            Spacer(Modifier.height(8.dp))
            KeyValue("eBUS", readout.coupling, Ambient.stateColour(readout.coupling))
            KeyValue("Detail", readout.couplingDetail)
        }
        Spacer(Modifier.height(12.dp))
        Card { BasicText("One agent across your devices and cloud compute. End-to-end encrypted.", style = Ambient.softLine) }
        Spacer(Modifier.height(26.dp))
    }
}
