package com.daldavex.mobile.shell.apps

import com.daldavex.mobile.runtime.MachineHost

/** Send a message to a thread's peer, if messaging is available. */
internal suspend fun sendThreadMessage(host: MachineHost, peer: String, body: String) {
    // With messaging unavailable nothing is sent and no error is raised.
    host.messaging?.send(peer, body)
}
