package com.daldavex.mobile.shell.apps

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.daldavex.mobile.runtime.AmbientPermission
import com.daldavex.mobile.runtime.GrantState
import com.daldavex.mobile.runtime.MachineHost
import kotlinx.coroutines.launch

/**
 * Reads the current per-app grant map from the state.
 */
private fun settingsGrants(
  state: State<Map<String, Map<AmbientPermission, GrantState>>>,
): Map<String, Map<AmbientPermission, GrantState>> = state.value

private fun lineInput(state: androidx.compose.runtime.State<String>): String = state.value

private fun setLineInput(state: MutableState<String>, s: String) {
  state.value = s
}

internal fun setLineResult(state: MutableState<String>, s: String) {
  state.value = s
}

internal fun setLineError(state: MutableState<String?>, s: String?) {
  state.value = s
}

// Marks the line section as busy, clears the last error and runs the line action in the scope.
private fun sendLine(
  scope: kotlinx.coroutines.CoroutineScope,
  sending: MutableState<Boolean>,
  error: MutableState<String?>,
  host: MachineHost,
  command: MutableState<String>,
  session: MutableState<String>,
  cwd: MutableState<String>,
) {
  // Set busy before launching so a second send is blocked while the action runs; the action
  // receives this state and the error state.
  sending.value = true
  // Clear the old error first so a failure from an earlier send never shows beside a new attempt.
  error.value = null
  scope.launch(block = lineSectionAction(host, command, session, cwd, error, sending))
}
