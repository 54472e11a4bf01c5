/*
 * Defines safe-area insets and a composition local that supplies them, with all four edges zero
 * when nothing is provided.
 */
package com.daldavex.mobile.shell

import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/** Safe-area insets for the shell, in dp. */
data class SafeInsets(
    val top: Dp = 0.dp,
    val bottom: Dp = 0.dp,
    val left: Dp = 0.dp,
    val right: Dp = 0.dp,
) {
    companion object {
        val None = SafeInsets()
    }
}

/**
 * Static local: changing the provided value recomposes the whole subtree below it.
 */
val LocalSafeInsets: ProvidableCompositionLocal<SafeInsets> = staticCompositionLocalOf { SafeInsets.None }
