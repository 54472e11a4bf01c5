/*
 * Passes one DTMF digit unchecked to the call; no-op without telephony.
 */
package com.daldavex.mobile.shell

import com.daldavex.mobile.runtime.MachineHost
import com.daldavex.mobile.runtime.device.Call

suspend fun sendCallDtmf(host: MachineHost, call: Call, digit: Char) {
    host.telephony?.sendDtmf(call.id, digit)
}
