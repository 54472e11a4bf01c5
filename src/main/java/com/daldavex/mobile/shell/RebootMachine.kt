/*
 * Forwards a reboot request straight to the host, with no checks.
 */
package com.daldavex.mobile.shell

import com.daldavex.mobile.runtime.MachineHost

suspend fun rebootMachine(host: MachineHost) {
    host.reboot()
}
