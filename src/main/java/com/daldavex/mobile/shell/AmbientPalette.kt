package com.daldavex.mobile.shell

import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color

/** One side of a scheme, resolved to the colour roles the shell draws with. */
data class AmbientPalette(
    val scheme: AmbientScheme,
    val void: Color,
    val ink: Color,
    val glass: Color,
    val glassLine: Color,
    val dock: Color,
    val textHi: Color,
    val text: Color,
    val textMid: Color,
    val textLo: Color,
    val textFaint: Color,
    val lockWash: Brush,    // whole-screen wash on the lock surface
    val clock: Color,
    val raise: Color,
)
