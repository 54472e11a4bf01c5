package com.daldavex.mobile.shell

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/**
 * The Ambient phone design system. Both themes share the same accents; only
 * the surfaces and type flip. The active theme is read from [LocalPalette].
 */
object Ambient {
    // Accents are identical in both themes.
    val accent = Color(0xFF1267F5); val accent2 = Color(0xFF22C8F4)
    val ok = Color(0xFF29D795); val bad = Color(0xFFFF6B81); val warn = Color(0xFFE0A33E)
    /** Monospace family used for readouts. */
    val mono = FontFamily.Monospace

    /** Colour scheme of the active palette. */
    val scheme @Composable get() = LocalPalette.current.scheme

    // Surfaces / ink / glass — swap with the theme.
    val void @Composable get() = LocalPalette.current.void
    /**
     * Each getter reads LocalPalette at call time, so it must be used from composition and follows
     * theme changes on recomposition.
     */
    val ink @Composable get() = LocalPalette.current.ink
    val glass @Composable get() = LocalPalette.current.glass
    val glassLine @Composable get() = LocalPalette.current.glassLine
    val dock @Composable get() = LocalPalette.current.dock
    val raise @Composable get() = LocalPalette.current.raise
    val textHi @Composable get() = LocalPalette.current.textHi
    val text @Composable get() = LocalPalette.current.text
    val textMid @Composable get() = LocalPalette.current.textMid
    val textLo @Composable get() = LocalPalette.current.textLo
    val textFaint @Composable get() = LocalPalette.current.textFaint
    val lockWash @Composable get() = LocalPalette.current.lockWash

    // Type.
    val wordmark @Composable get() = TextStyle(color = textHi, fontSize = 27.sp, fontWeight = FontWeight.Light, letterSpacing = 8.sp)
    /**
     * Non-integer sizes such as 12.5.sp are valid; sp takes a Double here.
     */
    val sub @Composable get() = TextStyle(color = textFaint, fontSize = 12.5.sp, letterSpacing = 3.sp)
    val title @Composable get() = TextStyle(color = textHi, fontSize = 23.sp, fontWeight = FontWeight.Medium)
    val body @Composable get() = TextStyle(color = text, fontSize = 16.sp)
    val label @Composable get() = TextStyle(color = textLo, fontSize = 13.5.sp)
    val caption @Composable get() = TextStyle(color = textLo, fontSize = 12.5.sp, letterSpacing = 2.sp)
    val readout @Composable get() = TextStyle(color = textMid, fontSize = 13.5.sp, fontFamily = mono)
    /** A soft one-line statement inside a card. */
    val softLine @Composable get() = TextStyle(color = textMid, fontSize = 14.sp)
    val readoutHi @Composable get() = TextStyle(color = textHi, fontSize = 13.5.sp, fontFamily = mono)
    /**
     * clock is the only style that reads its colour straight from the palette rather than through
     * one of the shared ink getters. Negative letter spacing pulls the large thin digits closer
     * together.
     */
    val clock @Composable get() = TextStyle(color = LocalPalette.current.clock, fontSize = 68.sp, fontWeight = FontWeight.Thin, letterSpacing = (-1).sp)

    /**
     * Maps a status string to a colour by exact, case-sensitive match; any value not listed,
     * including lowercase variants, falls through to bad.
     */
    @Composable
    fun stateColour(state: String?): Color = when (state) {
        "CONNECTED", "ONLINE", "PASS", "READY", "HEALTHY", "ACTIVE" -> ok
        "LOCKED", "BOOTING", "DISCOVERED", "DEGRADED", "STARTING" -> warn
        // A null state is grouped with the "no information" states and drawn in the faint textLo
        // ink rather than flagged as an error.
        null, "OFFLINE", "UNKNOWN", "UNAVAILABLE" -> textLo
        else -> bad
    }
}
