/*
 * Lists the full-screen surfaces; App alone carries data, the id of the app shown.
 */
package com.daldavex.mobile.shell

/** Full-screen surfaces the shell can show. */
sealed interface Surface {
    data object Boot : Surface

    data object Lock : Surface

    data object Enrol : Surface

    data object Home : Surface

    data object Down : Surface

    data object Shutdown : Surface

    data class App(
        val appId: String,
    ) : Surface
}
