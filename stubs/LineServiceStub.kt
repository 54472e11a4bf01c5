// Stand-in for the line service, which can't be had here. It answers the three requests
// AmbientLineClient makes: /claim (a machine claims a line with its claim code), /calls (is a
// call waiting on a line this machine holds?) and /rtc (a join ticket for that call's room). The
// media room itself is not rebuilt. Lines are provisioned when the stand-in is built; a call is
// put on a line by whoever runs it, through ring(line, from), and taken off through end(line).
package stubs

import java.util.UUID
import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject

class LineServiceStub(vararg lines: Line) : StubServer() {
    /** One provisioned line: its number, claim code, how many machines it takes, and whether claiming is open. */
    data class Line(val number: String, val claimCode: String, val capacity: Int = 2, val claimingOpen: Boolean = true)

    private class WaitingCall(val from: String, val sinceSeconds: Double, val room: String, var participants: Int)

    private val lines = lines.associateBy { key(it.number) }
    private val holders = mutableMapOf<String, MutableSet<String>>()
    private val calls = mutableMapOf<String, WaitingCall>()
    private var rooms = 0

    /** Lines are matched on their digits, so "+1 555 010 0100" and "+15550100100" are one line. */
    private fun key(number: String) = number.filter { it.isDigit() }

    /** Puts a call from [from] on [line]; it waits until [end]. */
    @Synchronized
    fun ring(line: String, from: String) {
        calls[key(line)] = WaitingCall(from, System.currentTimeMillis() / 1000.0, "line-${key(line)}-${++rooms}", 1)
    }

    /** The caller hangs up: the call leaves [line]. */
    @Synchronized
    fun end(line: String) { calls.remove(key(line)) }

    /** The machines holding [line]. */
    @Synchronized
    fun holdersOf(line: String): Set<String> = holders[key(line)].orEmpty().toSet()

    private fun no(status: Int, error: String, extra: JsonObjectBuilder.() -> Unit = {}) =
        Reply(status, buildJsonObject { put("ok", false); put("error", error); extra() })

    @Synchronized
    override fun answer(path: String, query: Map<String, String>): Reply? {
        val number = key(query["line"].orEmpty())
        val enumId = query["enumId"].orEmpty()
        val line = lines[number]
        val held = holders[number].orEmpty()
        return when (path) {
            "/claim" -> when {
                line == null -> no(404, "line_unassigned")
                !line.claimingOpen -> no(403, "claiming_disabled")
                query["code"] != line.claimCode -> no(403, "bad_claim_code")
                enumId in held -> Reply(200, buildJsonObject { put("ok", true); put("already", true) })
                held.size >= line.capacity -> no(409, "line_full") {
                    put("detail", "this line already has its ${line.capacity} machines")
                }
                else -> {
                    holders.getOrPut(number) { mutableSetOf() } += enumId
                    Reply(200, buildJsonObject { put("ok", true); put("already", false) })
                }
            }
            "/calls" -> {
                if (line == null) return no(404, "line_unassigned")
                if (enumId !in held) return no(403, "not_on_line")
                val call = calls[number]
                Reply(200, buildJsonObject {
                    put("ok", true)
                    put("waiting", call != null)
                    if (call != null) {
                        putJsonObject("call") {
                            put("from", call.from)
                            put("since", call.sinceSeconds)
                            put("participants", call.participants)
                        }
                        put("room", call.room)
                    }
                })
            }
            "/rtc" -> {
                if (line == null) return no(404, "line_unassigned")
                if (enumId !in held) return no(403, "not_on_line")
                val call = calls[number] ?: return no(409, "no_call")
                call.participants++
                Reply(200, buildJsonObject {
                    put("ok", true)
                    put("token", UUID.randomUUID().toString())
                    put("url", baseUrl.replace("http", "ws") + "/media")
                    put("identity", enumId)
                    put("expires_in", 600)
                    put("room", call.room)
                })
            }
            else -> null
        }
    }
}
