package com.daldavex.mobile.runtime

/**
 * Where the runtime keeps its state: named state files under [stateRoot], the machine's
 * storage namespace under [storageRoot], and append-only journal streams.
 */
interface StateStorage {
    /**
     * Root of the machine's storage namespace.
     */
    val storageRoot: String
    /**
     * Holds session.json and passcode.json, which are read and written by bare file name.
     */
    val stateRoot: String

    /** The content of the state file [name], or null when there is none. */
    fun read(name: String): String?

    /** Replaces the state file [name] with [content]. */
    fun write(name: String, content: String)

    /** Appends one [line] to the journal [stream]. */
    fun appendJournal(stream: String, line: String)
}
