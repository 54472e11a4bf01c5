/*
 * Renders the in-call screen from a Call snapshot plus an elapsed time the caller supplies, and
 * hands each user action back through a callback instead of changing the call itself. Mute, hold
 * and route buttons therefore only reflect a new state once the caller passes in an updated Call.
 * The only local state is whether the keypad is open and which digits were typed. CallAction draws
 * every round button with its press animation, and formatDuration turns elapsed milliseconds into
 * the timer text.
 */
package com.daldavex.mobile.shell.screens

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.daldavex.mobile.runtime.device.AudioRoute
import com.daldavex.mobile.runtime.device.Call
import com.daldavex.mobile.runtime.device.CallState
import com.daldavex.mobile.shell.Ambient
import com.daldavex.mobile.shell.AmbientGlyph

/**
 * Full-screen in-call UI. Driven by the simulated [Call]: shows the call state and caller,
 * answer/decline for an incoming call, and mute/hold/route/keypad controls otherwise.
 */
@Composable
fun CallSurface(
    call: Call,
    durationMs: Long,
    onAnswer: () -> Unit,
    onHangUp: () -> Unit,
    onMute: (Boolean) -> Unit,
    onHold: (Boolean) -> Unit,
    onRoute: (AudioRoute) -> Unit,
    onDtmf: (Char) -> Unit,
    bluetoothAvailable: Boolean,
    modifier: Modifier = Modifier,
) {
    // Both values are remembered across recompositions, and nothing here resets them when the call
    // changes. dialed is written only by the keypad's onDigit, so it keeps its digits when the
    // keypad is closed and reopened.
    var showKeypad by remember { mutableStateOf(false) }
    var dialed by remember { mutableStateOf("") }

    Box(modifier.fillMaxSize().background(Ambient.void)) {
        Column(
            Modifier.fillMaxSize().padding(horizontal = 28.dp, vertical = 46.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // State label.
            val stateLabel = when (call.state) {
                // The when is used as an expression with no else branch, so it must cover every
                // CallState; adding a state makes this fail to compile until it gets a label.
                CallState.INCOMING  -> "INCOMING CALL"
                CallState.DIALLING  -> "CALLING"
                CallState.RINGING   -> "RINGING"
                CallState.ACTIVE    -> "ON A CALL"
                CallState.HELD      -> "ON HOLD"
                CallState.ENDED     -> "CALL ENDED"
            }
            BasicText(
                stateLabel,
                style = Ambient.sub.copy(
                    color = if (call.state == CallState.INCOMING) Ambient.accent2 else Ambient.textFaint,
                ),
            )
            Spacer(Modifier.height(38.dp))

            // Avatar + name.
            AmbientGlyph("user", size = 44.dp, tint = Ambient.text)
            Spacer(Modifier.height(16.dp))
            // The name falls back to the number, and the number is shown again beneath it only
            // when a name exists, so it never appears twice.
            BasicText(call.displayName ?: call.number, style = Ambient.title.copy(fontSize = 26.sp))
            if (call.displayName != null) {
                Spacer(Modifier.height(4.dp))
                BasicText(call.number, style = Ambient.readout.copy(color = Ambient.textLo))
            }
            Spacer(Modifier.height(14.dp))
            // Live duration / status line.
            val line = when {
                // The timer is chosen whenever connectedAtMs is set, whatever the state, so a held
                // or ended call that once connected still shows its duration (for example 65000 ms
                // shows "01:05").
                call.connectedAtMs != null -> formatDuration(durationMs)
                call.state == CallState.INCOMING -> "is calling"
                else -> "connecting\u2026"
            }
            BasicText(
                line,
                style = Ambient.readout.copy(
                    color = if (call.state == CallState.HELD) Ambient.warn else Ambient.textMid,
                    fontSize = 17.sp,
                ),
            )
            Spacer(Modifier.height(8.dp))
            BasicText(
                "simulated telephony \u00b7 no carrier",
                style = Ambient.label.copy(color = Ambient.textFaint, fontSize = 11.5.sp),
            )

            // The weighted spacer takes all the leftover height, pushing the buttons to the bottom
            // of the screen.
            Spacer(Modifier.weight(1f))

            // Only INCOMING gets answer and decline; every other state, ENDED included, shows the
            // live controls.
            if (call.state == CallState.INCOMING) {
                // Answer / decline.
                Row(
                    Modifier.fillMaxWidth().padding(bottom = 24.dp),
                    horizontalArrangement = Arrangement.SpaceEvenly,
                    verticalAlignment = Alignment.Top,
                ) {
                    CallAction("hangup-decline", "Decline", Ambient.bad, large = true, onClick = onHangUp)
                    CallAction("phone", "Answer", Ambient.ok, large = true, onClick = onAnswer)
                }
            } else {
                // Live controls grid.
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceEvenly) {
                    // The callback receives the requested new value, the opposite of call.muted,
                    // rather than toggling anything locally.
                    CallAction(
                        "mic",
                        if (call.muted) "Unmute" else "Mute",
                        tint = if (call.muted) Ambient.accent2 else Ambient.text,
                    ) { onMute(!call.muted) }
                    // Hold works only while ACTIVE or HELD and sends true to hold or false to
                    // resume.
                    CallAction(
                        "pause",
                        if (call.state == CallState.HELD) "Resume" else "Hold",
                        tint = if (call.state == CallState.HELD) Ambient.warn else Ambient.text,
                        enabled = call.state == CallState.ACTIVE || call.state == CallState.HELD,
                    ) { onHold(call.state != CallState.HELD) }
                    // Speaker toggles between SPEAKER and EARPIECE, so pressing it while on
                    // BLUETOOTH moves audio to SPEAKER.
                    CallAction(
                        "speaker",
                        "Speaker",
                        tint = if (call.route == AudioRoute.SPEAKER) Ambient.accent2 else Ambient.text,
                    ) { onRoute(if (call.route == AudioRoute.SPEAKER) AudioRoute.EARPIECE else AudioRoute.SPEAKER) }
                }
                Spacer(Modifier.height(18.dp))
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceEvenly) {
                    // Headset always requests BLUETOOTH, even when it is already the route, and
                    // stays disabled while bluetoothAvailable is false.
                    CallAction(
                        "bluetooth",
                        "Headset",
                        tint = if (call.route == AudioRoute.BLUETOOTH) Ambient.accent2 else Ambient.text,
                        enabled = bluetoothAvailable,
                    ) { onRoute(AudioRoute.BLUETOOTH) }
                    // The button is enabled only while ACTIVE, but showKeypad is not cleared when
                    // the state changes, so an open keypad stays visible after moving to HELD.
                    CallAction(
                        "grid",
                        "Keypad",
                        tint = if (showKeypad) Ambient.accent2 else Ambient.text,
                        enabled = call.state == CallState.ACTIVE,
                    ) { showKeypad = !showKeypad }
                    // Add is always disabled and its handler does nothing.
                    CallAction("plus", "Add", Ambient.text, enabled = false) { }
                }

                if (showKeypad) {
                    Spacer(Modifier.height(16.dp))
                    // An empty buffer renders as a single space, so the digit line is already on
                    // screen before the first key is pressed.
                    BasicText(
                        if (dialed.isEmpty()) " " else dialed,
                        style = Ambient.readout.copy(color = Ambient.textHi, fontSize = 18.sp),
                    )
                    Spacer(Modifier.height(8.dp))
                    // onDigit receives a String: all of it is appended to dialed, but only its
                    // first Char goes to onDtmf. Confirm and backspace both just close the keypad
                    // and leave dialed as it is.
                    Keypad(
                        onDigit = { dialed += it; onDtmf(it.first()) },
                        onConfirm = { showKeypad = false },
                        onBackspace = { showKeypad = false },
                        confirmEnabled = true,
                    )
                }

                Spacer(Modifier.height(30.dp))
                CallAction(
                    "hangup-decline", "End", Ambient.bad, large = true, onClick = onHangUp,
                )
            }
            Spacer(Modifier.height(14.dp))
        }
    }
}

@Composable
private fun CallAction(
    glyph: String,
    label: String,
    tint: Color,
    large: Boolean = false,
    enabled: Boolean = true,
    onClick: () -> Unit,
) {
    // The same interaction source feeds clickable and the pressed-state collector, so the scale
    // follows real presses on the circle.
    val interaction = remember { MutableInteractionSource() }
    val pressed by interaction.collectIsPressedAsState()
    // A pressed button shrinks to 0.9 and springs back to 1 on release.
    val scale by animateFloatAsState(if (pressed) 0.9f else 1f, spring(stiffness = 900f), label = "callPress")
    val diameter = if (large) 72.dp else 60.dp
    Column(Modifier.scale(scale), horizontalAlignment = Alignment.CenterHorizontally) {
        // Large buttons always get their tint at 22% alpha, even when disabled. Small ones use a
        // neutral fill that drops from 0.09 to 0.04 alpha when disabled. The null indication
        // leaves the scale as the only press feedback, and enabled = false blocks clicks.
        Box(
            Modifier
                .size(diameter)
                .clip(CircleShape)
                .background(if (large) tint.copy(alpha = 0.22f) else Ambient.text.copy(alpha = if (enabled) 0.09f else 0.04f))
                .clickable(interaction, null, enabled, onClick = onClick),
            contentAlignment = Alignment.Center,
        ) {
            // "hangup-decline" is drawn with the "phone" glyph, so decline and end differ from
            // answer only by their tint.
            AmbientGlyph(
                if (glyph == "hangup-decline") "phone" else glyph,
                size = if (large) 26.dp else 21.dp,
                tint = if (enabled) tint else Ambient.text.copy(alpha = 0.25f),
            )
        }
        Spacer(Modifier.height(7.dp))
        BasicText(
            label,
            style = Ambient.label.copy(
                color = if (enabled) Ambient.text else Ambient.text.copy(alpha = 0.3f),
                fontSize = 12.5.sp,
            ),
        )
    }
}

/** `mm:ss` / `h:mm:ss` for the live in-call timer. */
fun formatDuration(ms: Long): String {
    // Negative input is clamped to zero, and integer division drops partial seconds. For example,
    // 3725400 ms gives total 3725, h 1, m 2, s 5, which formats as "1:02:05".
    val total = (ms / 1000).coerceAtLeast(0)
    val h = total / 3600
    val m = (total % 3600) / 60
    val s = total % 60
    // Pads minutes and seconds to two digits; hours are left unpadded.
    fun two(x: Long) = x.toString().padStart(2, '0')
    // The hour field appears only from one hour up, so 59:59 is followed by 1:00:00.
    return if (h > 0) "$h:${two(m)}:${two(s)}" else "${two(m)}:${two(s)}"
}
