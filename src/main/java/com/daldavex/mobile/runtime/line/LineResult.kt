/*
 * The outcome of a line operation: either a value or a failure reason with optional detail.
 */
package com.daldavex.mobile.runtime.line

sealed interface LineResult<out T> {
    data class Ok<T>(val value: T) : LineResult<T>

    data class Failed(
        val reason: String,
        val detail: String? = null,
    ) : LineResult<Nothing>
}
