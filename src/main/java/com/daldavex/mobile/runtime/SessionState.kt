package com.daldavex.mobile.runtime

/** The owner's session on this machine. */
enum class SessionState {
    ACTIVE,
    LOCKED,
    /**
     * SessionAuthority never sets this; signOut blanks the session file instead.
     */
    SIGNED_OUT,
    ;

    /** The wire form is the constant name, which AmbientSession.fromJson reads back with valueOf. */
    val wire: String get() = name
}
