package com.daldavex.mobile.shell

/**
 * Binds open to this state instance; the argument is forwarded unchanged.
 */
fun shellOpenRef3(state: ShellState): (String) -> Unit = state::open
