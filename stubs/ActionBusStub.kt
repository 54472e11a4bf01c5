// Stand-in for the peer action bus (evm-action-bus), which can't be had here. It answers the one
// request the app makes: the health probe at /v1/health (Federation).
package stubs

import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

class ActionBusStub(private val enumId: String = "EVM-BUS-0001") : StubServer() {
    private val startedAt = System.currentTimeMillis()
    private var checks = 0

    @Synchronized
    override fun answer(path: String, query: Map<String, String>): Reply? = when (path) {
        "/v1/health" -> Reply(200, buildJsonObject {
            put("service", "evm-action-bus")
            put("enum_id", enumId)
            put("status", "healthy")
            put("uptime_ms", System.currentTimeMillis() - startedAt)
            put("checks", ++checks)
        })
        else -> null
    }
}
