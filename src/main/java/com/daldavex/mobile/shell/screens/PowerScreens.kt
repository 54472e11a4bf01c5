/*
 * Two full-screen Compose views for the power-off flow: one shows progress while stages stop, the
 * other is the resting screen afterwards. ShutdownScreen takes the stages stopped so far and
 * compares their count with the size of AMBIENT_MOBILE_SHUTDOWN_SEQUENCE to draw a shrinking bar.
 * It renders one StoppedRow per stage, and each row fades in when it is first composed.
 * PoweredDownScreen keeps no state apart from its interaction sources and passes both taps back
 * through onPowerOn and onReturnToHost, so the caller decides what comes next.
 */
package com.daldavex.mobile.shell.screens

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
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
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.daldavex.mobile.runtime.AMBIENT_MOBILE_SHUTDOWN_SEQUENCE
import com.daldavex.mobile.runtime.MachineController.BootStage
import com.daldavex.mobile.shell.Ambient
import com.daldavex.mobile.shell.AmbientGlyph
import com.daldavex.mobile.shell.AmbientMark

@Composable
fun ShutdownScreen(stages: List<BootStage>, modifier: Modifier = Modifier) {
    // The fraction still running is 1 minus stopped over total, clamped to 0..1. With a sequence
    // of 8 and 2 stages reported, the target is 0.75; a stages list longer than the sequence
    // clamps to 0 rather than going negative.
    val total = AMBIENT_MOBILE_SHUTDOWN_SEQUENCE.size.toFloat()
    val stopped = stages.size.toFloat()
    // The spring eases the bar between counts, so a jump from 2 to 5 stopped stages slides instead
    // of snapping.
    val remaining by animateFloatAsState(
        targetValue = (1f - stopped / total).coerceIn(0f, 1f),
        animationSpec = spring(dampingRatio = 0.85f, stiffness = 220f),
        label = "shutdownRemaining",
    )
    // The infinite transition fades the mark from 0.85 to 0.35 alpha over 1400 ms and, with
    // RepeatMode.Reverse, back again, so it pulses for as long as this screen is composed.
    val pulse = rememberInfiniteTransition(label = "fade")
    val markAlpha by pulse.animateFloat(
        initialValue = 0.85f,
        targetValue = 0.35f,
        animationSpec = infiniteRepeatable(tween(1400, easing = LinearEasing), RepeatMode.Reverse),
        label = "markAlpha",
    )

    Box(modifier.fillMaxSize().background(Ambient.void), contentAlignment = Alignment.Center) {
        Column(Modifier.fillMaxWidth().padding(horizontal = 34.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            AmbientMark(size = 48.dp, alpha = markAlpha)
            Spacer(Modifier.height(20.dp))
            BasicText("AMBIENT", style = Ambient.wordmark)
            Spacer(Modifier.height(6.dp))
            BasicText("SHUTTING DOWN", style = Ambient.sub)
            Spacer(Modifier.height(26.dp))
            Box(
                Modifier.width(220.dp).height(3.dp).clip(RoundedCornerShape(3.dp)).background(Ambient.accent.copy(alpha = 0.18f)),
                contentAlignment = Alignment.TopStart,
            ) {
                // fillMaxWidth(remaining) takes that fraction of the 220 dp track, so 0.75 gives
                // 165 dp. fillMaxSize then fills the 3 dp height, and the parent's clip rounds the
                // ends.
                Box(
                    Modifier.fillMaxWidth(remaining).fillMaxSize()
                        .background(Brush.horizontalGradient(listOf(Ambient.accent, Ambient.accent2))),
                )
            }
            Spacer(Modifier.height(26.dp))
            Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                // Rows have no key, so each row's remembered state is tied to its position. Stages
                // appended at the end compose new rows that fade in, while earlier rows keep their
                // shown state.
                stages.forEach { StoppedRow(it) }
            }
        }
    }
}

/** A checklist row for one stage of the shutdown sequence. */
@Composable
private fun StoppedRow(stage: BootStage) {
    // The row starts hidden and fades in once it has been composed.
    var shown by remember { mutableStateOf(false) }
    // The effect runs once after the first composition and flips shown. Because of that,
    // animateFloatAsState starts at 0 and animates to 1; starting shown as true would make the row
    // appear without a fade.
    LaunchedEffect(Unit) { shown = true }
    val appear by animateFloatAsState(
        targetValue = if (shown) 1f else 0f,
        animationSpec = spring(stiffness = 300f),
        label = "stopAppear",
    )
    Row(Modifier.fillMaxWidth().alpha(appear), verticalAlignment = Alignment.CenterVertically) {
        BasicText(stage.name, modifier = Modifier.weight(1f), style = Ambient.readout.copy(fontSize = 13.sp))
        BasicText(".".repeat(3), style = Ambient.readout.copy(color = Ambient.textFaint, fontSize = 13.sp))
        Spacer(Modifier.width(6.dp))
        // Only the exact string "OFFLINE" counts as done and is shown as "STOPPED". Any other
        // state text is shown as it is, in the warning colour.
        val done = stage.state == "OFFLINE"
        BasicText(
            if (done) "STOPPED" else stage.state,
            style = Ambient.readout.copy(
                color = if (done) Ambient.textLo else Ambient.warn,
                fontSize = 13.sp,
            ),
        )
    }
}

@Composable
fun PoweredDownScreen(
    onPowerOn: () -> Unit,
    onReturnToHost: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Box(modifier.fillMaxSize().background(Ambient.void), contentAlignment = Alignment.Center) {
        Column(Modifier.padding(horizontal = 40.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            AmbientMark(size = 40.dp, alpha = 0.45f)
            Spacer(Modifier.height(18.dp))
            BasicText("AMBIENT IS OFF", style = Ambient.sub)
            Spacer(Modifier.height(10.dp))
            BasicText(
                "The machine has shut down cleanly. The handset itself is still on.",
                style = Ambient.label.copy(color = Ambient.textFaint, fontSize = 13.sp),
            )
            Spacer(Modifier.height(34.dp))
            // Both clickables pass indication = null together with a remembered
            // MutableInteractionSource, so taps give no ripple. The source survives recomposition.
            val power = remember { MutableInteractionSource() }
            Box(
                Modifier.size(84.dp).clip(CircleShape)
                    .background(Ambient.accent.copy(alpha = 0.12f))
                    .border(1.dp, Ambient.accent2.copy(alpha = 0.55f), CircleShape)
                    .clickable(indication = null, interactionSource = power, onClick = onPowerOn),
                contentAlignment = Alignment.Center,
            ) {
                AmbientGlyph("power", 34.dp, tint = Ambient.accent2)
            }
            Spacer(Modifier.height(12.dp))
            BasicText("POWER ON", style = Ambient.caption.copy(color = Ambient.accent2))
            Spacer(Modifier.height(30.dp))
            // A separate source keeps interactions on the text link apart from those on the power
            // button.
            val returnSource = remember { MutableInteractionSource() }
            BasicText(
                "Return to host",
                style = Ambient.body.copy(color = Ambient.textFaint, fontSize = 14.5.sp),
                modifier = Modifier.clickable(indication = null, interactionSource = returnSource, onClick = onReturnToHost),
            )
        }
    }
}
