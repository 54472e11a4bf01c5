package com.daldavex.mobile.runtime

import java.security.MessageDigest
import java.security.SecureRandom
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Holds the owner's session and checks the passcode. The session is kept in [SESSION_FILE]
 * through [AmbientSession.toJson]; the passcode is kept only as a salted SHA-256 hash in
 * [PASSCODE_FILE]. Both survive a restart.
 */
class SessionAuthority(private val storage: StateStorage, private val clock: Clock) {

    /** The stored session, or null when nobody is enrolled. */
    fun current(): AmbientSession? =
        storage.read(SESSION_FILE)?.takeIf { it.isNotBlank() }?.let { AmbientSession.fromJson(CanonicalJson.parse(it)) }

    /**
     * Enrols the owner and opens an ACTIVE session. Throws [IllegalArgumentException] for a blank
     * silo or name, or a passcode that is not 4 to 8 digits.
     */
    fun enrol(siloId: String, displayName: String, passcode: String): AmbientSession {
        require(siloId.isNotBlank()) { "a SiloID is needed" }
        require(displayName.isNotBlank()) { "a name is needed" }
        // Char.isDigit accepts any Unicode digit, not only ASCII 0 to 9.
        require(passcode.length in 4..8 && passcode.all { it.isDigit() }) { "the passcode is 4 to 8 digits" }
        // Sixteen random bytes become a 32-character hex salt, new on each enrolment, so enrolling
        // again with the same passcode stores a different hash.
        val salt = ByteArray(16).also { SecureRandom().nextBytes(it) }.toHex()
        // The passcode is stored before the session, so a failed write here throws before any
        // session is saved.
        storage.write(PASSCODE_FILE, CanonicalJson.stringify(buildJsonObject {
            put("salt", salt)
            put("hash", hash(salt, passcode))
        }))
        val now = clock.nowUtcIso()
        // Both timestamps start at the same instant, and the silo and name are stored trimmed.
        return save(AmbientSession(siloId.trim(), displayName.trim(), SessionState.ACTIVE, now, now))
    }

    /** Opens the session with [passcode]; null when it is wrong or nobody is enrolled. */
    fun unlock(passcode: String): AmbientSession? {
        val session = current() ?: return null
        val stored = storage.read(PASSCODE_FILE)?.let { CanonicalJson.parse(it) } ?: return null
        // Hashed with the stored salt exactly as enrol did; there is no attempt limit here.
        if (hash(stored.str("salt"), passcode) != stored.str("hash")) return null
        // Also refreshes lastUnlockAt when the session was already ACTIVE.
        return save(session.copy(state = SessionState.ACTIVE, lastUnlockAt = clock.nowUtcIso()))
    }

    /** Locks the session; null when nobody is enrolled. */
    fun lock(): AmbientSession? = current()?.let { save(it.copy(state = SessionState.LOCKED)) }

    /** Ends the session and forgets the passcode, so the machine asks to be enrolled again. */
    fun signOut() {
        // Blanked rather than deleted: current() treats a blank session file as nobody enrolled.
        storage.write(SESSION_FILE, "")
        storage.write(PASSCODE_FILE, "")
    }

    private fun save(session: AmbientSession): AmbientSession {
        storage.write(SESSION_FILE, CanonicalJson.stringify(session.toJson()))
        return session
    }

    /**
     * UTF-8 of "salt:passcode", SHA-256, then hex: always 64 characters.
     */
    private fun hash(salt: String, passcode: String): String =
        MessageDigest.getInstance("SHA-256").digest("$salt:$passcode".toByteArray(Charsets.UTF_8)).toHex()

    /**
     * Two lowercase hex digits per byte, e.g. -1 gives ff and 10 gives 0a.
     */
    private fun ByteArray.toHex(): String = joinToString("") { "%02x".format(it) }

    companion object {
        const val SESSION_FILE = "session.json"
        const val PASSCODE_FILE = "passcode.json"
    }
}
