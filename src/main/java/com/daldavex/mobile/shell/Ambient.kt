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
    val Accent = Color(0xFF1267F5); val Accent2 = Color(0xFF22C8F4)
    val Ok = Color(0xFF29D795); val Bad = Color(0xFFFF6B81); val Warn = Color(0xFFE0A33E)
    /** Monospace family used for readouts. */
    val Mono = FontFamily.Monospace

    /** Colour scheme of the active palette. */
    val scheme @Composable get() = LocalPalette.current.scheme

    // Surfaces / ink / glass — swap with the theme.
    val Void @Composable get() = LocalPalette.current.Void
    /**
     * Each getter reads LocalPalette at call time, so it must be used from composition and follows
     * theme changes on recomposition.
     */
    val Ink @Composable get() = LocalPalette.current.Ink
    val Glass @Composable get() = LocalPalette.current.Glass
    val GlassLine @Composable get() = LocalPalette.current.GlassLine
    val Dock @Composable get() = LocalPalette.current.Dock
    val Raise @Composable get() = LocalPalette.current.Raise
    val TextHi @Composable get() = LocalPalette.current.TextHi
    val Text @Composable get() = LocalPalette.current.Text
    val TextMid @Composable get() = LocalPalette.current.TextMid
    val TextLo @Composable get() = LocalPalette.current.TextLo
    val TextFaint @Composable get() = LocalPalette.current.TextFaint
    val LockWash @Composable get() = LocalPalette.current.LockWash

    // Type.
    val Wordmark @Composable get() = TextStyle(color = TextHi, fontSize = 27.sp, fontWeight = FontWeight.Light, letterSpacing = 8.sp)
    /**
     * Non-integer sizes such as 12.5.sp are valid; sp takes a Double here.
     */
    val Sub @Composable get() = TextStyle(color = TextFaint, fontSize = 12.5.sp, letterSpacing = 3.sp)
    val Title @Composable get() = TextStyle(color = TextHi, fontSize = 23.sp, fontWeight = FontWeight.Medium)
    val Body @Composable get() = TextStyle(color = Text, fontSize = 16.sp)
    val Label @Composable get() = TextStyle(color = TextLo, fontSize = 13.5.sp)
    val Caption @Composable get() = TextStyle(color = TextLo, fontSize = 12.5.sp, letterSpacing = 2.sp)
    val Readout @Composable get() = TextStyle(color = TextMid, fontSize = 13.5.sp, fontFamily = Mono)
    val ReadoutHi @Composable get() = TextStyle(color = TextHi, fontSize = 13.5.sp, fontFamily = Mono)
    /**
     * Clock is the only style that reads its colour straight from the palette rather than through
     * one of the shared ink getters. Negative letter spacing pulls the large thin digits closer
     * together.
     */
    val Clock @Composable get() = TextStyle(color = LocalPalette.current.Clock, fontSize = 68.sp, fontWeight = FontWeight.Thin, letterSpacing = (-1).sp)

    /**
     * Maps a status string to a colour by exact, case-sensitive match; any value not listed,
     * including lowercase variants, falls through to Bad.
     */
    @Composable
    fun stateColour(state: String?): Color = when (state) {
        "CONNECTED", "ONLINE", "PASS", "READY", "HEALTHY", "ACTIVE" -> Ok
        "LOCKED", "BOOTING", "DISCOVERED", "DEGRADED", "STARTING" -> Warn
        // A null state is grouped with the "no information" states and drawn in the faint TextLo
        // ink rather than flagged as an error.
        null, "OFFLINE", "UNKNOWN", "UNAVAILABLE" -> TextLo
        else -> Bad
    }
}
