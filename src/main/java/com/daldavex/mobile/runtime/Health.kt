package com.daldavex.mobile.runtime

/**
 * Per-micro-app health. [OFFLINE] is the pre-boot / post-crash state.
 */
public enum class Health {
    /**
     * Declaration order matters if anything reads ordinal or compares entries.
     */
    OFFLINE,
    STARTING,
    HEALTHY,
    FAILED,
    ;

    /** wire form: the enum name. */
    public val wire: String get() = name
}
