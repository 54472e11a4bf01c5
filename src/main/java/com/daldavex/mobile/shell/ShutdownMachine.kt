/*
 * Forwards a shutdown request straight to the host, with no checks.
 */
package com.daldavex.mobile.shell

import com.daldavex.mobile.runtime.MachineHost

suspend fun shutdownMachine(host: MachineHost) {
    host.shutdown()
}
