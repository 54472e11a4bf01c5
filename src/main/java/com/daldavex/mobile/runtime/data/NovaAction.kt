/*
 * Closed set of action outcomes; when-expressions over it can be exhaustive without an else
 * branch.
 */
package com.daldavex.mobile.runtime.data

sealed interface NovaAction {
    data object None : NovaAction

    data class OpenApplication(
        val appId: String,
        val name: String
    ) : NovaAction

    /**
     * Unlike OpenApplication, name is nullable here and in SentMessage, so a bare number is valid.
     */
    data class PlacedCall(
        val number: String,
        val name: String?
    ) : NovaAction

    data class SentMessage(
        val number: String,
        val name: String?,
        val body: String
    ) : NovaAction
}
