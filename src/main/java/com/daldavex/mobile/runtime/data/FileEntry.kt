package com.daldavex.mobile.runtime.data

/**
 * One entry in a machine directory listing.
 */
data class FileEntry(
    /** Store-root-relative path. */
    val path: String,
    val name: String,
    val isDirectory: Boolean,
    val sizeBytes: Long,
    val modifiedIso: String?,
) {
    /** Lower-cased file extension ("" for folders / no extension). */
    val extension: String
        get() {
            if (isDirectory) return ""
            // "archive.tar.GZ" gives "gz"; a name without a dot gives "".
            return name.substringAfterLast('.', "").lowercase()
        }
}
