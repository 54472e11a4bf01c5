package com.daldavex.mobile.shell

/**
 * Same binding as shellGoHomeRef1; each call returns a new function value.
 */
fun shellGoHomeRef2(state: ShellState): () -> Unit = state::goHome
