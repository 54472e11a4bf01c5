package com.daldavex.mobile.shell

import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf

/**
 * Static local: changing the provided value recomposes the whole subtree, so provide it rarely.
 */
val LocalSafeInsets: ProvidableCompositionLocal<SafeInsets> = staticCompositionLocalOf { SafeInsets.None }
