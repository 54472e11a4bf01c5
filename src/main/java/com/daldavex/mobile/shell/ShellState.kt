/*
 * Holds the shell's navigation state as Compose snapshot state, so reads during composition
 * recompose when it changes. reconcile derives the surface from lifecycle and session, while open,
 * goHome, back and the mark calls set it directly. bootHold pins the Boot surface until
 * releaseBootHold, and markPoweringOn re-arms it. The trailing functions hand out bound references
 * to goHome and open.
 */
package com.daldavex.mobile.shell

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import com.daldavex.mobile.runtime.LifecycleState
import com.daldavex.mobile.runtime.SessionState

/**
 * Navigation and chrome state.
 */
class ShellState {
    var surface: Surface by mutableStateOf(Surface.Boot)
        private set
    var overlay: Overlay? by mutableStateOf(null)
        private set
    var bootHold by mutableStateOf(true)
        private set
    var scheme by mutableStateOf(AmbientScheme.DARK)
    var recents by mutableStateOf<List<String>>(emptyList())
        private set

    /** Picks the surface from lifecycle and session state, in precedence order. */
    fun reconcile(
        lifecycle: LifecycleState,
        session: SessionState,
    ) {
        // First match wins. Shutdown is kept whatever the inputs, and a lifecycle that is not
        // ONLINE gives Boot unless Down is already shown. An App surface survives an ACTIVE
        // session, while Boot, Lock and Enrol give way to Home.
        surface =
            when {
                bootHold && surface is Surface.Boot -> Surface.Boot
                surface is Surface.Shutdown -> Surface.Shutdown
                lifecycle != LifecycleState.ONLINE && surface !is Surface.Down -> Surface.Boot
                lifecycle != LifecycleState.ONLINE -> Surface.Down
                session == SessionState.SIGNED_OUT -> Surface.Enrol
                session == SessionState.LOCKED -> Surface.Lock
                surface is Surface.Boot || surface is Surface.Lock || surface is Surface.Enrol -> Surface.Home
                else -> surface
            }
        // Overlays are only kept while the session is ACTIVE.
        if (session != SessionState.ACTIVE) overlay = null
    }

    fun open(appId: String) {
        overlay = null
        surface = Surface.App(appId)
        // Moves appId to the end, so the last entry is the most recent: [a, b, c] opening a gives
        // [b, c, a].
        recents = (recents - appId) + appId
    }

    fun goHome() {
        overlay = null
        surface = Surface.Home
    }

    fun show(which: Overlay) {
        // Showing the overlay that is already open closes it.
        overlay = if (overlay == which) null else which
    }

    fun dismissOverlay() {
        overlay = null
    }

    /** Closes the overlay first, then leaves an open app; false if there is nothing to go back from. */
    fun back(): Boolean =
        when {
            overlay != null -> {
                overlay = null
                true
            }
            surface is Surface.App -> {
                surface = Surface.Home
                true
            }
            else -> false
        }

    fun toggleScheme() {
        scheme = scheme.other
    }

    fun clearRecents() {
        recents = emptyList()
    }

    /** Switches to the shutdown surface. */
    fun markPoweringDown() {
        overlay = null
        surface = Surface.Shutdown
    }

    fun markDown() {
        overlay = null
        surface = Surface.Down
    }

    fun markPoweringOn() {
        overlay = null
        // Re-arms the hold so reconcile keeps Boot until releaseBootHold.
        bootHold = true
        surface = Surface.Boot
    }

    /** Lets reconcile move past the boot surface. */
    fun releaseBootHold() {
        bootHold = false
    }
}

@Composable
fun rememberShellState(): ShellState = remember { ShellState() }

/**
 * Each call binds the given state; invoking the result calls goHome on it.
 */
fun shellGoHomeRef1(state: ShellState): () -> Unit = state::goHome

fun shellGoHomeRef2(state: ShellState): () -> Unit = state::goHome

fun shellOpenRef1(state: ShellState): (String) -> Unit = state::open

fun shellOpenRef2(state: ShellState): (String) -> Unit = state::open

fun shellOpenRef3(state: ShellState): (String) -> Unit = state::open
