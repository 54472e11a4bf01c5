/*
 * Puts a call on hold or resumes it; no-op without telephony.
 */
package com.daldavex.mobile.shell

import com.daldavex.mobile.runtime.MachineHost
import com.daldavex.mobile.runtime.device.Call

suspend fun setCallHeld(host: MachineHost, call: Call, held: Boolean) {
    host.telephony?.setHeld(call.id, held)
}
