package com.daldavex.mobile.runtime.data

/**
 * Backend-agnostic seam for the sandboxed files capability: enumerate a
 * directory, read/write/delete a file, and make a directory — all addressed
 * by store-root-relative paths.
 */
interface FilesProvider {
    /** Human label for the granted directory. */
    val rootLabel: String

    /** Lists the entries directly under [path] (store-root-relative). */
    fun list(path: String): List<FileEntry>

    /** Reads the file at [path] as a string, capped to [maxBytes]; null if it is not a readable file. */
    fun readText(path: String, maxBytes: Int = 64 * 1024): String?

    /** Writes [content] to the file at [path]. Returns true on success. */
    fun writeText(path: String, content: String): Boolean

    /** Deletes the entry at [path]. */
    fun delete(path: String): Boolean

    /** Creates the directory at [path]. */
    fun mkdir(path: String): Boolean
}
