package com.daldavex.mobile.shell.apps

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.daldavex.mobile.runtime.AmbientApp
import com.daldavex.mobile.shell.Ambient
import com.daldavex.mobile.shell.AmbientGlyph

/**
 * The surface shown when a tile is opened but the application is not built yet.
 *
 * The id, version and permissions shown below are the application's registered ones; only its
 * interior is missing.
 */
@Composable
private fun NotBuiltYet(app: AmbientApp) {
    // Scrolls as a whole so the reason text and the card stay reachable on short screens; top
    // arrangement keeps the glyph at a fixed 50dp offset instead of centring.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 26.dp, vertical = 0.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Spacer(Modifier.height(50.dp))
        // Glyph is drawn at 35% of the text colour so it reads as absent rather than as a
        // launchable icon.
        AmbientGlyph(app.icon, 38.dp, color = Ambient.text.copy(alpha = 0.35f))
        Spacer(Modifier.height(18.dp))
        BasicText("Not built yet", style = Ambient.title.copy(fontSize = 18.sp))
        Spacer(Modifier.height(8.dp))
        BasicText(
            blockedBecause(app.appId),
            style = Ambient.body.copy(color = Ambient.textLo, fontSize = 14.5.sp),
        )
        Spacer(Modifier.height(20.dp))

        Card {
            KeyValue("Application id", app.appId)
            KeyValue("Version", app.version)
            // The row is labelled "Arrives" but shows the app's phase field.
            KeyValue("Arrives", app.phase)
            // Permission names are lowercased and comma-joined, e.g. CAMERA and MICROPHONE show as
            // "camera, microphone"; an empty list shows "none" rather than a blank value.
            KeyValue(
                "Permissions",
                app.permissions.joinToString(", ") { it.name.lowercase() }.ifEmpty { "none" },
            )
        }
        Spacer(Modifier.height(26.dp))
    }
}

/**
 * Reason text keyed by exact application id; any id not listed, including an empty one, falls
 * through to the generic sentence, so a new placeholder app needs no entry here.
 */
private fun blockedBecause(appId: String): String = when (appId) {
    "com.daldavex.camera" ->
        "There is no camera provider on this machine. The device layer has a slot for one; " +
            "CameraX fills it in Phase 8."
    "com.daldavex.wallet" ->
        "Credits and payouts need a payments backend to be the record of. " +
            "Nothing here would be the authority for a balance."
    "com.daldavex.browser" ->
        "A browser needs a web engine, and commonMain has none. On Android this becomes a " +
            "WebView — the one place a WebView is legitimate, because the application IS a browser."
    "com.daldavex.fulllobby" ->
        "The operator terminal needs an authenticated session against the FullLobby control " +
            "plane, and a provisioned line to take calls on. Both arrive with the Ambient Line Authority."
    else -> "Registered with the machine — id, version and permissions are real — but its interior is not built."
}
