package com.daldavex.mobile.shell

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp

/** The palette of the active scheme; [Ambient] reads every surface and ink colour from it. */
val LocalPalette = staticCompositionLocalOf { paletteFor(AmbientScheme.DARK) }

/** The dark and the light palettes. Text inks stay readable on both void and glass. */
fun paletteFor(scheme: AmbientScheme): AmbientPalette = when (scheme) {
    // Also the palette LocalPalette falls back to when no AmbientTheme is above.
    AmbientScheme.DARK -> AmbientPalette(
        scheme = scheme,
        void = Color(0xFF07090D),
        ink = Color(0xFF0E131B),
        glass = Color(0xFF1A212C),
        glassLine = Color(0xFF2C3644),
        dock = Color(0xFF131922),
        textHi = Color(0xFFF4F7FB),
        text = Color(0xFFDDE3EC),
        textMid = Color(0xFFB4BECC),
        textLo = Color(0xFF8F9BAC),
        textFaint = Color(0xFF76839A),
        lockWash = Brush.verticalGradient(listOf(Color(0xFF0B1424), Color(0xFF07090D))),
        clock = Color(0xFFF4F7FB),
        raise = Color(0xFF222B38),
    )
    // Both palettes fill the same roles. Here ink and raise are pure white, and the text inks
    // darken from textFaint up to textHi. clock matches textHi in both schemes.
    AmbientScheme.LIGHT -> AmbientPalette(
        scheme = scheme,
        void = Color(0xFFF3F5F9),
        ink = Color(0xFFFFFFFF),
        glass = Color(0xFFE4E9F0),
        glassLine = Color(0xFFC9D1DC),
        dock = Color(0xFFE9EDF3),
        textHi = Color(0xFF0A0F17),
        text = Color(0xFF1B232E),
        textMid = Color(0xFF353F4D),
        textLo = Color(0xFF4C5767),
        textFaint = Color(0xFF5E6979),
        lockWash = Brush.verticalGradient(listOf(Color(0xFFDDE6F3), Color(0xFFF3F5F9))),
        clock = Color(0xFF0A0F17),
        raise = Color(0xFFFFFFFF),
    )
}

/** Provides the palette of [scheme] to everything drawn inside. */
@Composable
fun AmbientTheme(scheme: AmbientScheme, content: @Composable () -> Unit) {
    // LocalPalette is a static local. Changing scheme recomposes all of content, which suits a
    // value that rarely changes.
    CompositionLocalProvider(LocalPalette provides paletteFor(scheme), content = content)
}

/** The full-screen ground that every surface is drawn on. */
@Composable
fun AmbientGround(content: @Composable () -> Unit) {
    // Ambient.void comes from the provided palette, so this must sit inside AmbientTheme to follow
    // the scheme.
    Box(Modifier.fillMaxSize().background(Ambient.void)) { content() }
}

/** The OS mark: the runtime glyph in the accent, inside a faint ring. */
@Composable
fun AmbientMark(size: Dp, alpha: Float) {
    Box(Modifier.alpha(alpha), contentAlignment = Alignment.Center) {
        // The ring is drawn at full size in 35% accent, and the glyph sits on top at 55% of it.
        // For example, a 48dp mark has a 26.4dp glyph.
        AmbientGlyph("about", size, Ambient.accent2.copy(alpha = 0.35f))
        AmbientGlyph("runtime", size * 0.55f, Ambient.accent2)
    }
}
