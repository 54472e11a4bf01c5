/*
 * Performs a single HTTP GET on the IO dispatcher and folds the outcome, response or exception,
 * into a ProbeResult with the elapsed milliseconds.
 */
package com.daldavex.mobile.runtime

import android.os.SystemClock
import java.net.HttpURLConnection
import java.net.URI
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class AndroidNetworkProbe : NetworkProbe {
    override suspend fun get(url: String, timeoutMs: Long): ProbeResult = withContext(Dispatchers.IO) {
        // Elapsed time uses the monotonic boot clock, so changes to wall-clock time do not skew
        // it.
        val start = SystemClock.elapsedRealtime()
        var conn: HttpURLConnection? = null
        try {
            conn = URI(url).toURL().openConnection() as HttpURLConnection
            conn.connectTimeout = timeoutMs.toInt()
            conn.readTimeout = timeoutMs.toInt()
            conn.requestMethod = "GET"
            conn.setRequestProperty("User-Agent", "AmbientOSMobile/1.0 (Android)")
            // Reading responseCode sends the request, and any HTTP status, including 4xx or 5xx,
            // counts as a successful probe.
            val code = conn.responseCode
            // Non-2xx bodies come from errorStream, and a failed body read leaves the body null
            // without failing the probe.
            val body = runCatching {
                val stream = if (code in 200..299) conn.inputStream else conn.errorStream
                stream?.bufferedReader()?.readText()
            }.getOrNull()
            ProbeResult(
                true,
                code,
                body,
                SystemClock.elapsedRealtime() - start,
                null,
            )
        } catch (t: Throwable) {
            ProbeResult(
                false,
                null,
                null,
                SystemClock.elapsedRealtime() - start,
                t.message ?: t::class.simpleName,
            )
        } finally {
            conn?.disconnect()
        }
    }
}
