/*
 * Formats one instant, fixed at construction in epoch milliseconds, for the shell as a 24-hour
 * time, a localized long date, a yyyy-MM-dd date and a time-of-day greeting. Only elapsedMillis
 * reads live time, from the machine clock.
 */
package com.daldavex.mobile.android

import com.daldavex.mobile.runtime.AndroidClock
import com.daldavex.mobile.shell.ShellClock
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

internal class AndroidShellClock(
    private val machineClock: AndroidClock,
    private val nowMillis: Long,
) : ShellClock {
    private fun cal(): Calendar = Calendar.getInstance().also { it.timeInMillis = nowMillis }

    override fun time(): String = cal().let { String.format("%02d:%02d", it.get(Calendar.HOUR_OF_DAY), it.get(Calendar.MINUTE)) }

    override fun date(): String = SimpleDateFormat("EEEE, d MMMM", Locale.getDefault()).format(Date(nowMillis))

    override fun greeting(name: String?): String {
        val hour = cal().get(Calendar.HOUR_OF_DAY)
        // Hours 0–11 give morning, 12–17 afternoon and 18–23 evening, so hour 17 yields "Good
        // afternoon".
        val phrase = when {
            hour < 12 -> "Good morning"
            hour < 18 -> "Good afternoon"
            else -> "Good evening"
        }
        return if (name.isNullOrBlank()) phrase else "$phrase, $name"
    }

    override fun elapsedMillis(): Long = machineClock.elapsedMillis()

    /**
     * Locale.US keeps the digits ASCII whatever the device locale is.
     */
    override fun isoDate(): String = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date(nowMillis))
}
