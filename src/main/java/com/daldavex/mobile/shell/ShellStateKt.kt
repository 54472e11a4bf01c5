package com.daldavex.mobile.shell

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

/**
 * Survives recomposition only; the state is lost when this leaves composition.
 */
@Composable
fun rememberShellState(): ShellState = remember { ShellState() }
