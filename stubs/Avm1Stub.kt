// Stand-in for the Ambient Network brain (AMBIENT-AVM1), which can't be had here. It answers the
// two requests the app makes: the AmbientMachineApi handshake at /api/hello (Federation) and
// Nova's reachability probe at /api/assistant/status (NovaService).
package stubs

import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

class Avm1Stub(private val machine: String = "AMBIENT-AVM1") : StubServer() {
    private val startedAt = System.currentTimeMillis()
    private var hellos = 0
    private var statusChecks = 0

    @Synchronized
    override fun answer(path: String, query: Map<String, String>): Reply? = when (path) {
        "/api/hello" -> Reply(200, buildJsonObject {
            put("api", "AmbientMachineApi")
            put("machine", machine)
            put("uptime_ms", System.currentTimeMillis() - startedAt)
            put("hello", ++hellos)
        })
        "/api/assistant/status" -> Reply(200, buildJsonObject {
            put("assistant", "nova")
            put("machine", machine)
            put("conversations", 0)
            put("checks", ++statusChecks)
        })
        else -> null
    }
}
