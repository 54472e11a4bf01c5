package com.daldavex.mobile.shell.apps

import androidx.compose.runtime.MutableState
import com.daldavex.mobile.runtime.MachineHost

/** "Claim" puts this machine on the line with the entered number and code, then reports the outcome. */
internal suspend fun claimMachineLine(
    host: MachineHost,
    number: MutableState<String>,
    code: MutableState<String>,
    failed: MutableState<Boolean>,
    message: MutableState<String>,
    busy: MutableState<Boolean>,
) {
    // A null result means the claim succeeded; any other value is the error text shown to the
    // user.
    val err = host.claimLine(number.value, code.value)
    failed.value = err != null
    message.value = err ?: "this machine is on the line"
    // The code is cleared whatever the outcome, and busy is reset only here.
    code.value = ""; busy.value = false
}
