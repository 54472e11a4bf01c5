package com.daldavex.mobile.shell

/** The two polarities the shell can be drawn in. */
enum class AmbientScheme {
    DARK,
    LIGHT;

    val isDark: Boolean get() = this == DARK

    /**
     * Flips polarity; applying it twice returns the original scheme.
     */
    val other: AmbientScheme get() = if (this == DARK) LIGHT else DARK

    val label: String get() = if (this == DARK) "Dark" else "Light"
}
