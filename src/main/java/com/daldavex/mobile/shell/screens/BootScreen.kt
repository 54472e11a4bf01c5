/*
 * Renders boot progress from the stage list the caller passes in, compared with the length of
 * AMBIENT_MOBILE_BOOT_SEQUENCE. The fraction of stages reported so far sets the width of a thin
 * bar, each reported stage gets a row with its name and coloured state, and a non-null error adds
 * a failure message below the rows. The screen keeps no state, so it redraws whenever the caller's
 * stage list or error changes.
 */
package com.daldavex.mobile.shell.screens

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
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.daldavex.mobile.runtime.AMBIENT_MOBILE_BOOT_SEQUENCE
import com.daldavex.mobile.runtime.MachineController.BootStage
import com.daldavex.mobile.shell.Ambient
import com.daldavex.mobile.shell.AmbientMark

/**
 * Shows boot progress, the counterpart of [ShutdownScreen]: a bar that fills as stages report
 * against the boot sequence, one row per stage, and the boot error when there is one.
 */
@Composable
fun BootScreen(stages: List<BootStage>, error: String?, modifier: Modifier = Modifier) {
    // The number of stages reported over the length of the sequence gives the bar's fill: 3 of 6
    // gives 0.5. coerceIn holds the fill at 1 if more stages arrive than the sequence has.
    val done = (stages.size.toFloat() / AMBIENT_MOBILE_BOOT_SEQUENCE.size).coerceIn(0f, 1f)
    Box(modifier.fillMaxSize().background(Ambient.void), contentAlignment = Alignment.Center) {
        Column(Modifier.fillMaxWidth().padding(horizontal = 34.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            AmbientMark(size = 48.dp, alpha = 0.9f)
            Spacer(Modifier.height(20.dp))
            BasicText("AMBIENT", style = Ambient.wordmark)
            Spacer(Modifier.height(6.dp))
            BasicText("STARTING", style = Ambient.sub)
            Spacer(Modifier.height(26.dp))
            // A 220dp track at 18% accent; the inner box fills the fraction done of that width in
            // the stronger accent.
            Box(Modifier.width(220.dp).height(3.dp).clip(RoundedCornerShape(3.dp)).background(Ambient.accent.copy(alpha = 0.18f))) {
                Box(Modifier.fillMaxWidth(done).fillMaxSize().background(Ambient.accent2))
            }
            Spacer(Modifier.height(26.dp))
            Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                // Rows follow the order of the stages list, and each stage's state is coloured
                // through stateColour.
                stages.forEach { stage ->
                    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                        BasicText(stage.name, Modifier.weight(1f), style = Ambient.readout.copy(fontSize = 13.sp))
                        BasicText(stage.state, style = Ambient.readout.copy(color = Ambient.stateColour(stage.state), fontSize = 13.sp))
                    }
                }
            }
            // The error block only appears when error is non-null, and it sits under whatever
            // stages were reached.
            if (error != null) {
                Spacer(Modifier.height(18.dp))
                BasicText("BOOT FAILED", style = Ambient.caption.copy(color = Ambient.bad))
                Spacer(Modifier.height(6.dp))
                BasicText(error, style = Ambient.label.copy(color = Ambient.bad))
            }
        }
    }
}
