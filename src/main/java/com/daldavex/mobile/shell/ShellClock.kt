/*
 * Declares the clock and greeting calls the shell reads its time and date text from.
 */
package com.daldavex.mobile.shell

/** Wall-clock and greeting boundary. */
interface ShellClock {
    fun greeting(name: String?): String

    fun time(): String

    fun date(): String

    fun isoDate(): String

    fun elapsedMillis(): Long
}
