/*
 * Maps machine-namespace paths onto real files under one root directory and lists, reads, writes,
 * deletes and creates folders there. Every operation starts with resolve, which checks the path
 * with requireInsideNamespace and folds the returned segments onto the root File, so the segment
 * list and the disk file always describe the same place. Writes and deletes refuse the root
 * itself, and most failures come back as null, false or an empty list rather than an exception.
 */
package com.daldavex.mobile.runtime.data

import java.io.File
import java.time.Instant

/**
 * The machine's storage namespace on the device's app storage, rooted at [storageRoot]. Every
 * path passes [requireInsideNamespace] before it touches the disk.
 */
class AndroidFilesProvider(private val storageRoot: String) : FilesProvider {

    private val root = File(storageRoot)

    override val rootLabel: String get() = root.absolutePath

    /**
     * Returns the segments as well as the File because list needs them to build child paths.
     * Folding ["a", "b"] gives File(File(root, "a"), "b").
     */
    private fun resolve(path: String): Pair<List<String>, File> {
        val segments = requireInsideNamespace(path)
        return segments to segments.fold(root) { dir, segment -> File(dir, segment) }
    }

    /** Folders first, then files, each by name. */
    override fun list(path: String): List<FileEntry> {
        val (segments, dir) = resolve(path)
        // listFiles gives null when the target is missing, is a plain file or cannot be read, so
        // all three list as empty.
        val children = dir.listFiles() ?: return emptyList()
        return children
            .sortedWith(compareBy({ !it.isDirectory }, { it.name }))
            .map { f ->
                FileEntry(
                    path = (segments + f.name).joinToString("/"),
                    name = f.name,
                    isDirectory = f.isDirectory,
                    sizeBytes = if (f.isDirectory) 0L else f.length(),
                    modifiedIso = f.lastModified().takeIf { it > 0 }?.let { Instant.ofEpochMilli(it).toString() },
                )
            }
    }

    /**
     * Null for a missing path or a folder; at most maxBytes are read, so a larger file comes back
     * cut short.
     */
    override fun readText(path: String, maxBytes: Int): String? {
        val file = resolve(path).second
        if (!file.isFile) return null
        val bytes = file.inputStream().use { it.readNBytes(maxBytes) }
        return bytes.toString(Charsets.UTF_8)
    }

    override fun writeText(path: String, content: String): Boolean {
        val file = resolve(path).second
        // The root and existing folders cannot be overwritten; missing parent folders are created
        // first.
        if (file == root || file.isDirectory) return false
        file.parentFile?.mkdirs()
        file.writeText(content)
        return true
    }

    override fun delete(path: String): Boolean {
        val file = resolve(path).second
        // deleteRecursively removes a folder with everything in it and reports false if any part
        // stayed.
        if (file == root) return false
        return file.deleteRecursively()
    }

    override fun mkdir(path: String): Boolean {
        val file = resolve(path).second
        // True when the folder already exists, so repeating the call is harmless; false when
        // mkdirs fails, for example because a file has that name.
        return file.isDirectory || file.mkdirs()
    }
}
