/*
 * Hangs up a call by its id; skipped when telephony is null.
 */
package com.daldavex.mobile.shell

import com.daldavex.mobile.runtime.MachineHost
import com.daldavex.mobile.runtime.device.Call

suspend fun hangUpCall(host: MachineHost, call: Call) {
    host.telephony?.hangUp(call.id)
}
