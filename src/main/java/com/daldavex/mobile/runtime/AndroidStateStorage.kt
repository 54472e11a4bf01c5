/*
 * Keeps named state files, journals and fixed root directories under one app-internal root, and
 * creates the directories at construction. State writes go to a synced temporary file that then
 * replaces the target by rename. Reads return null for files that were never written.
 */
package com.daldavex.mobile.runtime

import android.content.Context
import java.io.File
import java.io.FileOutputStream

/**
 * App-internal storage, by default rooted at `filesDir/ambient`:
 *
 *  - `state/`   — atomically-written state files (tmp + sync + rename)
 *  - `storage/` — storage root
 *  - `logs/`    — logs root
 *  - `journal/` — append-only JSONL streams
 */
class AndroidStateStorage(context: Context, root: File? = null) : StateStorage {

    private val root: File = root ?: File(context.filesDir, "ambient")
    private val stateDir = File(this.root, "state")
    private val storageDir = File(this.root, "storage")
    private val logsDir = File(this.root, "logs")
    private val journalDir = File(this.root, "journal")

    init {
        listOf(stateDir, storageDir, logsDir, journalDir).forEach { it.mkdirs() }
    }

    override val storageRoot: String get() = storageDir.absolutePath
    override val stateRoot: String get() = stateDir.absolutePath

    override fun read(name: String): String? {
        val f = File(stateDir, name)
        return if (f.exists()) f.readText() else null
    }

    /**
     * If the first rename fails, the target is deleted and the rename is tried once more. A second
     * failure throws IllegalStateException and leaves the temporary file in place.
     */
    override fun write(name: String, content: String) {
        val target = File(stateDir, name)
        val tmp = File(stateDir, "$name.tmp")
        FileOutputStream(tmp).use { fos ->
            fos.write(content.toByteArray(Charsets.UTF_8))
            fos.flush()
            fos.fd.sync()
        }
        if (!tmp.renameTo(target)) {
            target.delete()
            if (!tmp.renameTo(target)) {
                throw IllegalStateException("could not replace $name")
            }
        }
    }

    override fun appendJournal(stream: String, line: String) {
        // Trailing newlines are stripped and exactly one is added back, so an input ending in two
        // newlines still stores a single line break at its end.
        File(journalDir, "$stream.jsonl").appendText(line.trimEnd('\n') + "\n")
    }
}
