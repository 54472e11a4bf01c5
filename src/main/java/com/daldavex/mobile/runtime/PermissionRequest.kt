package com.daldavex.mobile.runtime

/** A staged consent request for one app — its permissions. */
data class PermissionRequest(
    val appId: String,
    val appName: String,
    val permissions: List<AmbientPermission>,
)
