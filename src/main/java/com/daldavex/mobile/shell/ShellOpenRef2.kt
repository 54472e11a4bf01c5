package com.daldavex.mobile.shell

/**
 * Bound reference to open on this state; the string is passed through.
 */
fun shellOpenRef2(state: ShellState): (String) -> Unit = state::open
