package com.daldavex.mobile.runtime.data

/**
 * Resolves a caller-supplied [path] to a safe set of store-root-relative
 * segments, rejecting anything that tries to escape the storage namespace or
 * smuggle absolute/traversal syntax.
 *
 * Accepts segments separated by `/` or `\`; blank and `.` components are
 * ignored. Rejects any `..` segment and any segment containing a drive/scheme
 * colon (`c:`, `file:`).
 *
 * Returns the cleaned segments (root == empty list). Throws
 * [IllegalArgumentException] on an escape attempt.
 */
fun requireInsideNamespace(path: String): List<String> {
    // Splitting on both separators means "a\..\b" is caught the same way as "a/../b".
    val segments = path
        .split('/', '\\')
        .filter { it.isNotBlank() && it != "." }

    for (segment in segments) {
        if (segment == "..") {
            throw IllegalArgumentException("path escapes the machine's storage namespace: $path")
        }
    }
    // Any colon is rejected, which also excludes ordinary file names that contain one.
    for (segment in segments) {
        if (segment.contains(':')) {
            throw IllegalArgumentException("absolute paths are not addressable: $path")
        }
    }
    return segments
}
