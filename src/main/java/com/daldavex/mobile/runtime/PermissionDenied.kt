package com.daldavex.mobile.runtime

/** Typed permission denial. */
class PermissionDenied(val appId: String, val permission: AmbientPermission) :
    SecurityException("$appId has no grant for ${permission.wire}")
