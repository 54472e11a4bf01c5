package com.daldavex.mobile.runtime

/**
 * One entry in the shell launcher. `phase` is the label for an app that is not yet `implemented`.
 */
data class AmbientApp(
    val appId: String,
    val name: String,
    val tagline: String,
    val icon: String,
    val version: String,
    val permissions: Set<AmbientPermission>,
    val dockOrder: Int? = null,
    val implemented: Boolean = false,
    val phase: String,
)
