/*
 * Holds one normalised line number in the storage file and mirrors it in a StateFlow that is read
 * once at construction.
 */
package com.daldavex.mobile.runtime.line

import com.daldavex.mobile.runtime.StateStorage
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * The bound line number, persisted in state storage across launches.
 */
class LineBinding(private val storage: StateStorage) {
    private val _line = MutableStateFlow(read())
    val line: StateFlow<String?> = _line.asStateFlow()

    /**
     * A missing, blank or whitespace-only file reads as null.
     */
    private fun read(): String? = storage.read(FILE)?.trim()?.takeIf { it.isNotBlank() }

    fun set(number: String?) {
        val clean = normalise(number)
        // Clearing writes an empty string, which read() later treats as no line.
        storage.write(FILE, clean ?: "")
        _line.value = clean
    }

    fun clear() = set(null)

    companion object {
        const val FILE = "line"

        /** Digits-only E.164-ish: bare 10-digit or 1+10-digit US numbers become +1…. */
        fun normalise(raw: String?): String? {
            val digits = (raw ?: "").filter { it.isDigit() }
            if (digits.isEmpty()) return null
            return when {
                // "1 (555) 123-4567" has 11 digits starting with 1 and becomes +15551234567. Any
                // other length just gets a plus sign.
                digits.length == 10 -> "+1$digits"
                digits.length == 11 && digits.startsWith("1") -> "+$digits"
                else -> "+$digits"
            }
        }
    }
}
