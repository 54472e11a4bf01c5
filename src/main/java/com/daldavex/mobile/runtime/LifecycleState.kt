package com.daldavex.mobile.runtime

/**
 * The states of the mobile service machine's lifecycle.
 */
public enum class LifecycleState {
    /** OFF */
    OFFLINE,
    /** starting up */
    BOOTING,
    /** up and running */
    ONLINE,
    /** shutting down, then back to OFFLINE */
    SHUTTING_DOWN,
    /**
     * The terminator is needed because member declarations follow the entries; wire depends on
     * these names, so renaming an entry changes the wire form.
     */
    ;

    /** wire form: the enum name */
    public val wire: String get() = name
}
