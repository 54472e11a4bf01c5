/*
 * Draws a scrolling home page from caller-supplied data: a greeting and machine model, an "Ask
 * Nova" pill, a four-row machine status strip, and an app launcher grid. HomeScreen holds no state
 * of its own apart from its scroll position. It passes the readout and optional line to
 * MachineStrip, which turns each field into a StripRow. It passes the app list to AppGrid, which
 * splits it into rows of AppTiles. Taps return to the caller only through the two callbacks:
 * onAskNova, which takes no argument, and onOpen, which receives the tapped app's appId.
 */
package com.daldavex.mobile.shell.screens

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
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
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.daldavex.mobile.runtime.AmbientApp
import com.daldavex.mobile.shell.Ambient
import com.daldavex.mobile.shell.AmbientGlyph
import com.daldavex.mobile.shell.MachineReadout

/**
 * Home: this machine's presence (greeting, machine model, an "Ask Nova" entry and the
 * machine readout strip), then the app launcher.
 */
@Composable
fun HomeScreen(
    greeting: String,
    readout: MachineReadout,
    line: String?,
    apps: List<AmbientApp>,
    onOpen: (String) -> Unit,
    onAskNova: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Scrolling is applied before the horizontal padding, so the 20dp inset belongs to the
    // scrolled content and the whole page scrolls as one when the grid outgrows the screen.
    Column(
        modifier = modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 20.dp),
    ) {
        Spacer(Modifier.height(14.dp))
        BasicText(greeting, style = Ambient.title)
        Spacer(Modifier.height(2.dp))
        BasicText(readout.machineModel, style = Ambient.label)

        Spacer(Modifier.height(16.dp))
        AskNova(onClick = onAskNova)

        Spacer(Modifier.height(16.dp))
        // The line is passed separately from the readout because it may be null, which the strip
        // shows as an unprovisioned line.
        MachineStrip(readout, line)

        Spacer(Modifier.height(20.dp))
        BasicText("APPLICATIONS", style = Ambient.caption)
        Spacer(Modifier.height(12.dp))
        // No column count is given here, so the grid uses its default of four.
        AppGrid(apps, onOpen)

        // The trailing space keeps the last grid row clear of the bottom edge when the page is
        // scrolled to its end.
        Spacer(Modifier.height(30.dp))
    }
}

/**
 * "Ask Nova" — a single pill row (Nova glyph, label, mic glyph) on a faint translucent
 * background; tapping it invokes [onClick].
 */
@Composable
private fun AskNova(onClick: () -> Unit) {
    // The pill passes indication = null and adds no press animation, so it gives no visual
    // feedback when pressed.
    val interactionSource = remember { MutableInteractionSource() }
    // Modifier order matters: clip comes before background so the 7% tint gets rounded corners,
    // and padding comes after clickable so the padded area is part of the tap target.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .background(Ambient.text.copy(alpha = 0.07f))
            .clickable(
                interactionSource = interactionSource,
                indication = null,
                onClick = { onClick() },
            )
            .padding(horizontal = 14.dp, vertical = 13.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        AmbientGlyph("nova", 18.dp, Ambient.accent2)
        Spacer(Modifier.width(10.dp))
        BasicText(
            "Ask Nova",
            style = Ambient.body.copy(color = Ambient.textLo),
        )
        // The weighted spacer takes all leftover width, which pushes the mic glyph to the right
        // edge.
        Spacer(Modifier.weight(1f))
        AmbientGlyph("mic", 16.dp, Ambient.textLo)
    }
}

/** Ambient Network, the machine, the Ambient Line, and MSCAN, one row each. */
@Composable
private fun MachineStrip(readout: MachineReadout, line: String?) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .background(Ambient.glass)
            .padding(14.dp),
    ) {
        // The dot and value colour come from mapping the network state itself through
        // Ambient.stateColour.
        StripRow(
            label = "Ambient Network",
            value = readout.ambientNetwork,
            detail = readout.ambientNetworkDetail,
            valueColour = Ambient.stateColour(readout.ambientNetwork),
        )
        Spacer(Modifier.height(10.dp))
        // The detail joins two fields with a middle dot; for example, a generation of 3 gives
        // "<enumIdState> · generation 3".
        StripRow(
            label = "Machine",
            value = readout.enumId,
            detail = "${readout.enumIdState} \u00B7 generation ${readout.generation}",
            valueColour = Ambient.textMid,
        )
        Spacer(Modifier.height(10.dp))
        // A null line shows "NOT PROVISIONED" in textLo. Any non-null line, even an empty one, is
        // shown as given in the ok colour with the bound-to-machine wording.
        StripRow(
            label = "Ambient Line",
            value = line ?: "NOT PROVISIONED",
            detail = if (line != null) {
                "bound to this machine by the Ambient Line Authority"
            } else {
                "no line is bound to this machine"
            },
            valueColour = if (line != null) Ambient.ok else Ambient.textLo,
        )
        Spacer(Modifier.height(10.dp))
        // The colour follows readout.health rather than the MSCAN summary text, so the value can
        // show one thing while the dot reflects overall health.
        StripRow(
            label = "MSCAN",
            value = readout.mscanSummary,
            detail = readout.storageSummary,
            valueColour = Ambient.stateColour(readout.health),
        )
    }
}

/**
 * Draws one status row: a 6dp dot in valueColour, then a label and a coloured value at opposite
 * ends of one line, with a smaller grey detail line underneath.
 */
@Composable
private fun StripRow(label: String, value: String, detail: String, valueColour: Color) {
    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
        // The row aligns children to the top, so the 5dp top padding moves the dot down toward the
        // middle of the first text line.
        Box(
            modifier = Modifier
                .padding(top = 5.dp)
                .size(6.dp)
                .clip(CircleShape)
                .background(valueColour)
        )
        Spacer(Modifier.width(10.dp))
        // Weight 1 gives the text column all the width left after the dot and spacer, which lets
        // SpaceBetween push the value to the right edge.
        Column(modifier = Modifier.weight(1f)) {
            Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.SpaceBetween) {
                BasicText(label, style = Ambient.label)
                BasicText(value, style = Ambient.readoutHi.copy(color = valueColour))
            }
            BasicText(
                detail,
                style = Ambient.readout.copy(color = Ambient.textLo, fontSize = 12.sp),
            )
        }
    }
}

/**
 * The app launcher grid — glyph tiles, [columns] across (four by default), laid out as
 * chunked rows of equal-width cells. Unimplemented apps are drawn dimmed.
 */
@Composable
fun AppGrid(apps: List<AmbientApp>, onOpen: (String) -> Unit, columns: Int = 4) {
    // Rows of tiles are 18dp apart. Within a row, cells sit edge to edge and spacing comes only
    // from equal cell widths.
    Column(verticalArrangement = Arrangement.spacedBy(18.dp)) {
        // chunked splits the list into rows; with 10 apps and four columns the rows hold 4, 4 and
        // 2 apps. An empty list draws no rows, and a columns value of zero or less makes chunked
        // throw.
        apps.chunked(columns).forEach { rowApps ->
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(0.dp),
                verticalAlignment = Alignment.Top,
            ) {
                rowApps.forEach { app ->
                    Box(
                        modifier = Modifier.weight(1f),
                        contentAlignment = Alignment.TopCenter,
                    ) {
                        // The tile knows nothing about apps beyond drawing one; the appId is
                        // captured here, so onOpen receives the id of the tapped tile.
                        AppTile(app, onClick = { onOpen(app.appId) })
                    }
                }
                // Short rows keep their cells width-stable instead of stretching a single
                // tile across the page.
                repeat(columns - rowApps.size) { Spacer(Modifier.weight(1f)) }
            }
        }
    }
}

@Composable
private fun AppTile(app: AmbientApp, onClick: () -> Unit) {
    // Remembered so the same source survives recomposition; with indication = null the tile shows
    // no ripple, and the scale animation is its only press feedback, held while the tile is pressed.
    val interactionSource = remember { MutableInteractionSource() }
    // pressed stays true while a pointer is held down on the tile and turns false on release or
    // cancel.
    val pressed by interactionSource.collectIsPressedAsState()
    // The tile springs to 88% size while pressed and back to full size afterwards. Stiffness 800
    // makes both the shrink and the return quick.
    val scale by animateFloatAsState(
        targetValue = if (pressed) 0.88f else 1f,
        animationSpec = spring(stiffness = 800f),
        label = "tilePress",
    )
    Column(
        modifier = Modifier
            .scale(scale)
            .clickable(
                interactionSource = interactionSource,
                indication = null,
                onClick = onClick,
            ),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Unimplemented apps remain clickable and still call onOpen; only their look changes, with
        // the glyph at 42% alpha and the name drawn in textLo.
        AmbientGlyph(
            app.icon,
            27.dp,
            if (app.implemented) Ambient.text else Ambient.text.copy(alpha = 0.42f),
            strokeWidth = 1.6f,
        )
        Spacer(Modifier.height(8.dp))
        BasicText(
            app.name,
            style = Ambient.label.copy(
                color = if (app.implemented) Ambient.text else Ambient.textLo,
                fontSize = 13.sp,
            ),
        )
    }
}
