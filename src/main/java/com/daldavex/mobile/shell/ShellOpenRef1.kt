package com.daldavex.mobile.shell

/**
 * Bound to the given state, so later calls open on that instance.
 */
fun shellOpenRef1(state: ShellState): (String) -> Unit = state::open
