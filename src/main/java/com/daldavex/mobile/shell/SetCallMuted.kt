/*
 * Mutes or unmutes a call by its id; no-op without telephony.
 */
package com.daldavex.mobile.shell

import com.daldavex.mobile.runtime.MachineHost
import com.daldavex.mobile.runtime.device.Call

suspend fun setCallMuted(host: MachineHost, call: Call, muted: Boolean) {
    host.telephony?.setMuted(call.id, muted)
}
