package com.daldavex.mobile.runtime

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Per-app per-permission grant state — persisted and revocable.
 *
 * Nothing counts as granted without an explicit per-app grant.
 *
 * — every transition is journaled,
 * — persisted to storage, so a grant (or a denial) survives app restart,
 * — revocable at any time via [revoke], which lets the user stop trusting
 *   an agent without deleting it,
 * — bound to the permissions the manifest requests: only permissions staged
 *   in a request can be granted.
 */
class PermissionRegistry(private val storage: StateStorage, private val clock: Clock) {

    // Map<appId, Map<permission, GrantState>>.
    private val _grants = MutableStateFlow<Map<String, Map<AmbientPermission, GrantState>>>(emptyMap())
    val grants: StateFlow<Map<String, Map<AmbientPermission, GrantState>>> = _grants.asStateFlow()

    private val _pending = MutableStateFlow<PermissionRequest?>(null)
    val pending: StateFlow<PermissionRequest?> = _pending.asStateFlow()

    init {
        storage.read(FILE)?.let {
            // An unreadable or unparsable file leaves the registry empty, so every permission
            // reads as UNSET and consent is asked again rather than assumed.
            runCatching { CanonicalJson.parse(it) }.getOrNull()?.let { root ->
                val restored = root.mapNotNull { (appId, perms) ->
                    val inner = (perms as? JsonObject) ?: return@mapNotNull null
                    // Entries whose permission name or state no longer matches an enum constant
                    // are dropped one by one, so one stale entry does not discard the rest of that
                    // app's grants.
                    appId to inner.mapNotNull { (p, s) ->
                        val perm = runCatching { AmbientPermission.valueOf(p) }.getOrNull() ?: return@mapNotNull null
                        val state = runCatching { GrantState.valueOf((s as JsonPrimitive).content) }.getOrNull()
                            ?: return@mapNotNull null
                        perm to state
                    }.toMap()
                }.toMap()
                _grants.value = restored
            }
        }
    }

    private fun persist() {
        val root = buildJsonObject {
            _grants.value.forEach { (appId, perms) ->
                put(appId, buildJsonObject {
                    perms.forEach { (p, state) -> put(p.wire, state.name) }
                })
            }
        }
        storage.write(FILE, CanonicalJson.stringify(root))
    }

    private fun journal(event: String, appId: String, permission: AmbientPermission?) {
        val entry = buildJsonObject {
            put("event", event)
            put("at", clock.nowUtcIso())
            put("app_id", appId)
            if (permission != null) put("permission", permission.wire)
        }
        storage.appendJournal(JOURNAL, CanonicalJson.line(entry))
    }

    /** The recorded grant state for one app + permission. */
    fun state(appId: String, permission: AmbientPermission): GrantState =
        _grants.value[appId]?.get(permission) ?: GrantState.UNSET

    /** True only if the user explicitly granted this permission. */
    fun isGranted(appId: String, permission: AmbientPermission) =
        state(appId, permission) == GrantState.GRANTED

    /** Every recorded permission for an app. */
    fun forApp(appId: String): Map<AmbientPermission, GrantState> =
        _grants.value[appId] ?: emptyMap()

    /**
     * True if any permission the manifest requests is still UNSET for this
     * app — i.e. the app still needs the user's consent. An app with no
     * requested permissions never needs consent.
     */
    fun needsConsent(app: AmbientApp): Boolean =
        app.permissions.any { state(app.appId, it) == GrantState.UNSET }

    /** Stage a consent request for [app]. Clears any pending request if nothing is left to ask. */
    fun request(app: AmbientApp) {
        // Only UNSET permissions are asked for; DENIED ones are never re-requested here, so a
        // denial or revocation sticks until changed elsewhere.
        val ungranted = app.permissions.filter { state(app.appId, it) == GrantState.UNSET }
        if (ungranted.isEmpty()) {
            _pending.value = null
            return
        }
        // Sorting by name keeps the request list stable whatever order the manifest declares
        // permissions in.
        _pending.value = PermissionRequest(app.appId, app.name, ungranted.sortedBy { it.name })
    }

    /** Record the user's decision for the staged request. */
    fun resolve(appId: String, granted: Boolean) {
        // With no staged request, or one for a different app, the call is a no-op, so a late
        // answer cannot apply to the wrong app's permissions.
        val req = _pending.value ?: return
        if (req.appId != appId) return
        // Copy-then-assign publishes a new map instead of mutating the one collectors already
        // hold, so StateFlow sees a distinct value and emits.
        val current = _grants.value.toMutableMap()
        val perms = current[appId]?.toMutableMap() ?: mutableMapOf()
        req.permissions.forEach { p ->
            perms[p] = if (granted) GrantState.GRANTED else GrantState.DENIED
            journal(if (granted) "PERMISSION_GRANTED" else "PERMISSION_DENIED", appId, p)
        }
        current[appId] = perms
        _grants.value = current
        // Journal entries are appended before the new state is persisted; a failed write can leave
        // the journal ahead of the stored grants.
        _pending.value = null
        persist()
    }

    /**
     * Dismissing records nothing, so the permissions stay UNSET and needsConsent keeps reporting
     * true.
     */
    fun dismiss() { _pending.value = null }

    /**
     * Revoke one permission — the user stops trusting an agent. The
     * permission is denied instantly; the app keeps its declared surface
     * but loses that specific capability. Journaled.
     */
    fun revoke(appId: String, permission: AmbientPermission) {
        val current = _grants.value.toMutableMap()
        // An app with no recorded grants has nothing to revoke; no entry is created and nothing is
        // journaled.
        val perms = current[appId]?.toMutableMap() ?: return
        // Revoking writes DENIED even for a permission that was never granted.
        perms[permission] = GrantState.DENIED
        current[appId] = perms
        _grants.value = current
        journal("PERMISSION_REVOKED", appId, permission)
        persist()
    }

    /** Enforce a grant before acting on an intent; fail closed if absent. */
    fun require(appId: String, permission: AmbientPermission) {
        // UNSET and DENIED both fail here; only GRANTED passes.
        if (!isGranted(appId, permission)) {
            throw PermissionDenied(appId, permission)
        }
    }

    companion object {
        const val FILE = "permissions.json"
        const val JOURNAL = "permission-events"
    }
}
