package com.daldavex.mobile.shell

/**
 * Bound reference: invoking it later calls goHome on this same state instance.
 */
fun shellGoHomeRef1(state: ShellState): () -> Unit = state::goHome
