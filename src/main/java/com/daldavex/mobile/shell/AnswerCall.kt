/*
 * Answers a call by its id; does nothing without host telephony.
 */
package com.daldavex.mobile.shell

import com.daldavex.mobile.runtime.MachineHost
import com.daldavex.mobile.runtime.device.Call

suspend fun answerCall(host: MachineHost, call: Call) {
    host.telephony?.answer(call.id)
}
