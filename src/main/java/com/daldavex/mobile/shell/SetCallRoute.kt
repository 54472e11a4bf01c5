/*
 * Moves a call's audio to the given route by call id; no-op without telephony.
 */
package com.daldavex.mobile.shell

import com.daldavex.mobile.runtime.MachineHost
import com.daldavex.mobile.runtime.device.AudioRoute
import com.daldavex.mobile.runtime.device.Call

suspend fun setCallRoute(host: MachineHost, call: Call, route: AudioRoute) {
    host.telephony?.setRoute(call.id, route)
}
