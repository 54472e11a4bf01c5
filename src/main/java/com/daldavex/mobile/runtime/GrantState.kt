package com.daldavex.mobile.runtime

/**
 * The recorded state of an Android permission. A permission the user has not yet
 * granted or denied is UNSET — deliberately neutral, neither trusted nor denied.
 */
public enum class GrantState {
    /** not yet granted or denied */
    UNSET,
    /** granted by the user */
    GRANTED,
    /** denied by the user */
    DENIED,
}
