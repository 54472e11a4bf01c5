package com.daldavex.mobile.runtime

/** HTTP probe boundary. */
interface NetworkProbe {
    /** GET [url] within [timeoutMs]. */
    suspend fun get(url: String, timeoutMs: Long = 2000): ProbeResult
}
