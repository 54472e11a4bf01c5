package com.daldavex.mobile.android

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import com.daldavex.mobile.runtime.AndroidClock
import com.daldavex.mobile.shell.ShellClock
import kotlinx.coroutines.delay

@Composable
private fun rememberAndroidClock(clock: AndroidClock): ShellClock {
    // Starts at 0 so the first composition builds a clock at the epoch until the effect writes the
    // real time.
    var tick by remember { mutableStateOf(0L) }
    // Refresh the wall-clock time once per second.
    LaunchedEffect(Unit) {
        while (true) {
            tick = System.currentTimeMillis()
            delay(1000L)
        }
    }
    // Keyed on tick, so a new snapshot clock is built each second and readers recompose.
    return remember(tick) { AndroidShellClock(clock, tick) }
}
