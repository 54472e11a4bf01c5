package com.daldavex.mobile.runtime.data

/** One line of a Nova conversation. */
data class NovaTurn(
    val id: String,
    val fromPerson: Boolean,
    val text: String,
    val source: NovaSource,
    val action: NovaAction = NovaAction.None,
    val atIso: String,
)
