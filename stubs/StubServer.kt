// Shared plumbing of the stand-in servers in stubs/: a JDK HTTP server on a free loopback port
// that answers GET requests with JSON. Not part of the app; the start command and the tests run
// the stand-ins in-process.
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import kotlinx.serialization.json.JsonObject

/** A route's answer: an HTTP status and a JSON body. */
data class Reply(val status: Int, val body: JsonObject)

abstract class StubServer {
    private var server: HttpServer? = null

    /** The base URL, once started. */
    lateinit var baseUrl: String
        private set

    /** Answers one GET [path] with its decoded [query], or null for a path it does not serve. */
    protected abstract fun answer(path: String, query: Map<String, String>): Reply?

    /** Starts on a free port of 127.0.0.1 and returns the base URL. */
    fun start(): String {
        val s = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        s.createContext("/") { exchange -> exchange.use { reply(it) } }
        s.start()
        server = s
        baseUrl = "http://127.0.0.1:${s.address.port}"
        return baseUrl
    }

    fun stop() { server?.stop(0); server = null }

    private fun reply(exchange: HttpExchange) {
        val query = exchange.requestURI.rawQuery.orEmpty().split('&').filter { it.isNotEmpty() }.associate {
            val (k, v) = (it.split('=', limit = 2) + "").take(2)
            URLDecoder.decode(k, Charsets.UTF_8) to URLDecoder.decode(v, Charsets.UTF_8)
        }
        val answer = if (exchange.requestMethod == "GET") answer(exchange.requestURI.path, query) else null
        val status = answer?.status ?: 404
        val bytes = (answer?.body?.toString() ?: "{\"error\":\"not_found\"}").toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }
}
