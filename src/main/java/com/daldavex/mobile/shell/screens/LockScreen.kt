/*
 * Draws a lock screen and a first-boot enrolment screen that share the passcode dots and numeric
 * keypad. Each screen keeps its entered digits and an error flag in remembered state. The keypad
 * callbacks change that state, and the dots and message redraw from it. On confirm, LockScreen
 * passes the digits to onUnlock. EnrolScreen builds a silo id from the typed name and passes it,
 * the name and the digits to onEnrol. The Boolean that either callback returns decides whether the
 * error styling is shown.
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
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.text.BasicTextField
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
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.daldavex.mobile.shell.Ambient
import com.daldavex.mobile.shell.AmbientGlyph

/**
 * The lock screen: clock, date and machine line at the top, the owner's
 * label, passcode dots and a keypad below.
 */
@Composable
fun LockScreen(
    displayName: String,
    clockTime: String,
    clockDate: String,
    machineLine: String,
    onUnlock: (String) -> Boolean,
    modifier: Modifier = Modifier,
) {
    // Entered passcode; cleared after every unlock attempt.
    var passcode by remember { mutableStateOf("") }
    // Set only when onUnlock rejects a passcode. The next digit or backspace clears it. While it
    // is true, all dots turn red, the dot row scales up and the "Incorrect passcode" line appears.
    var wrong    by remember { mutableStateOf(false) }

    // Either way the entered digits are discarded, so the dots go back to empty after every
    // attempt. Only the wrong flag tells success from failure.
    fun submit() {
        if (onUnlock(passcode)) {
            passcode = ""
            wrong = false
        } else {
            wrong = true
            passcode = ""
        }
    }

    Box(
        modifier
            .fillMaxSize()
            .background(Ambient.lockWash),
    ) {
        Column(
            Modifier.fillMaxSize().padding(horizontal = 30.dp, vertical = 44.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Clock and date, then the machine line.
            BasicText(clockTime, style = Ambient.clock)
            BasicText(clockDate, style = Ambient.body.copy(color = Ambient.textLo, fontSize = 17.sp))

            Spacer(Modifier.height(10.dp))
            BasicText(machineLine, style = Ambient.readout.copy(color = Ambient.textLo))

            // This weighted spacer takes all leftover height, which keeps the clock block at the
            // top and pushes the owner, dots and keypad to the bottom.
            Spacer(Modifier.weight(1f))

            // Who the machine belongs to.
            AmbientGlyph("user", 34.dp, Ambient.text)
            Spacer(Modifier.height(8.dp))
            BasicText(displayName, style = Ambient.title.copy(fontSize = 19.sp))

            Spacer(Modifier.height(18.dp))

            PasscodeDots(filled = passcode.length, wrong = wrong)
            Spacer(Modifier.height(8.dp))
            // When there is no error the text is a single space rather than empty, so the line
            // keeps its height and the keypad does not jump when the message appears.
            BasicText(
                if (wrong) "Incorrect passcode" else " ",
                style = Ambient.label.copy(color = if (wrong) Ambient.bad else Ambient.textLo),
            )

            Spacer(Modifier.height(14.dp))

            // Entry stops at 8 digits: a ninth press still clears the wrong flag but adds nothing.
            // Confirm checks for at least 4 digits itself, as well as disabling the check key
            // below that length.
            Keypad(
                onDigit = { d ->
                    wrong = false
                    if (passcode.length < 8) passcode += d
                },
                onBackspace = {
                    passcode = passcode.dropLast(1)
                    wrong = false
                },
                onConfirm = {
                    if (passcode.length >= 4) submit()
                },
                confirmEnabled = passcode.length >= 4,
            )

            Spacer(Modifier.height(16.dp))
        }
    }
}

@Composable
private fun PasscodeDots(filled: Int, wrong: Boolean) {
    // While wrong is true, the whole dot row springs to 108% size, then settles back to 100% once
    // wrong is cleared.
    val shake by animateFloatAsState(
        if (wrong) 1.08f else 1f, spring(stiffness = 900f), label = "shake",
    )
    Row(
        Modifier.scale(shake),
        horizontalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        // At least four dots are always drawn, and more appear as digits go past four. For
        // example, 2 digits give 4 dots with the first 2 filled, and 6 digits give 6 filled dots.
        // When wrong is set, every dot is drawn in the error colour whatever its fill.
        val count = maxOf(4, filled)
        repeat(count) { i ->
            Box(
                Modifier
                    .size(11.dp)
                    .clip(CircleShape)
                    .background(
                        when {
                            wrong      -> Ambient.bad
                            i < filled -> Ambient.accent2
                            else       -> Ambient.text.copy(alpha = 0.22f)
                        }
                    )
            )
        }
    }
}

/** Numeric keypad with phone-style letter groups under each digit. */
@Composable
fun Keypad(
    onDigit: (String) -> Unit,
    onBackspace: () -> Unit,
    onConfirm: () -> Unit,
    confirmEnabled: Boolean,
    modifier: Modifier = Modifier,
) {
    // Only digits 1 to 9 are laid out here, as pairs of a digit and the letters printed under it.
    // The bottom row with zero is built separately below.
    val rows = listOf(
        listOf("1" to "", "2" to "ABC", "3" to "DEF"),
        listOf("4" to "GHI", "5" to "JKL", "6" to "MNO"),
        listOf("7" to "PQRS", "8" to "TUV", "9" to "WXYZ"),
    )
    Column(
        modifier,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // A 10dp spacer follows every row, including the third, so the bottom row gets the same
        // gap.
        rows.forEach { row ->
            Row(horizontalArrangement = Arrangement.spacedBy(16.dp)) {
                row.forEach { (digit, letters) ->
                    Key(digit, letters) { onDigit(digit) }
                }
            }
            Spacer(Modifier.height(10.dp))
        }
        Row(
            horizontalArrangement = Arrangement.spacedBy(16.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Backspace, zero, confirm.
            GhostKey("back", onBackspace)
            // Zero shows "+" as its caption, but a press still sends "0".
            Key("0", "+") { onDigit("0") }
            // The check key is tinted with the ok colour only when enabled. When disabled it is
            // drawn dim and the clickable ignores taps.
            GhostKey("check", onConfirm, confirmEnabled, Ambient.ok)
        }
    }
}

@Composable
private fun Key(digit: String, letters: String, onClick: () -> Unit) {
    // Passing indication = null removes the default ripple; the press feedback comes only from the
    // scale and background below, held while the key is pressed.
    val interaction = remember { MutableInteractionSource() }
    // This is true while a pointer is held on the key. It shrinks the key to 92% and raises the
    // background alpha from 0.07 to 0.16.
    val pressed by interaction.collectIsPressedAsState()
    val scale by animateFloatAsState(
        if (pressed) 0.92f else 1f, spring(stiffness = 900f), label = "keyPress",
    )
    Box(
        Modifier
            .size(66.dp)
            .scale(scale)
            .clip(CircleShape)
            .background(Ambient.text.copy(alpha = if (pressed) 0.16f else 0.07f))
            .clickable(interaction, indication = null, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Column(
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            BasicText(digit, style = Ambient.title.copy(color = Ambient.textHi, fontSize = 28.sp))
            BasicText(
                letters.ifEmpty { " " },
                style = Ambient.caption.copy(
                    color = Ambient.textLo, fontSize = 11.sp, letterSpacing = 1.5.sp,
                ),
            )
        }
    }
}

@Composable
private fun GhostKey(
    glyph: String,
    onClick: () -> Unit,
    enabled: Boolean = true,
    tint: Color = Ambient.text,
) {
    // Unlike Key, this button has no ripple, scale or background change, so a press gives no
    // visual feedback.
    val interaction = remember { MutableInteractionSource() }
    Box(
        Modifier
            .size(66.dp)
            .clip(CircleShape)
            .clickable(interaction, indication = null, enabled = enabled, onClick = { onClick() }),
        contentAlignment = Alignment.Center,
    ) {
        AmbientGlyph(glyph, 24.dp, if (enabled) tint else Ambient.text.copy(alpha = 0.25f))
    }
}

/**
 * First-boot enrolment: the owner names themselves and sets a passcode. The
 * identity created is a local SiloID for this machine, not a federated login.
 */
@Composable
fun EnrolScreen(
    enumId: String,
    onEnrol: (silo: String, display: String, passcode: String) -> Boolean,
    modifier: Modifier = Modifier,
) {
    var name by remember { mutableStateOf("") }
    var pin  by remember { mutableStateOf("") }
    // Set when onEnrol returns false. Editing the name or pressing a digit clears it, but
    // backspace does not.
    var error by remember { mutableStateOf(false) }

    Box(modifier.fillMaxSize().background(Ambient.lockWash)) {
        Column(
            Modifier.fillMaxSize().padding(horizontal = 30.dp, vertical = 48.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // OS mark and wordmark.
            AmbientGlyph("runtime", 40.dp, Ambient.accent2)
            Spacer(Modifier.height(16.dp))
            BasicText("AMBIENT", style = Ambient.wordmark.copy(fontSize = 22.sp))
            Spacer(Modifier.height(6.dp))
            BasicText("THIS MACHINE IS NEW", style = Ambient.sub)

            Spacer(Modifier.height(22.dp))
            // Shows the enumId string passed in, in readout style.
            BasicText(enumId, style = Ambient.readout.copy(color = Ambient.textLo))

            Spacer(Modifier.weight(1f))

            BasicText("Who does it belong to?", style = Ambient.title.copy(fontSize = 18.sp))
            Spacer(Modifier.height(6.dp))
            BasicText(
                "A local SiloID on this machine. Federating it with the Identity Authority is later work — this is not single sign-on and does not pretend to be.",
                style = Ambient.label.copy(color = Ambient.textLo, fontSize = 13.sp),
            )

            Spacer(Modifier.height(18.dp))
            // Each edit replaces the name and clears the error flag.
            NameField(name) { name = it; error = false }

            Spacer(Modifier.height(14.dp))
            BasicText("Set a passcode (4 or more)", style = Ambient.label)
            Spacer(Modifier.height(8.dp))
            // These are the same dots as on the lock screen, so a failed enrolment turns them red
            // and scales the row. The pin itself is kept.
            PasscodeDots(filled = pin.length, wrong = error)

            Spacer(Modifier.height(14.dp))
            // In onDigit only the append is limited to 8 digits, and error = false runs on every
            // press. Confirm is enabled only with at least 4 digits and a non-blank name.
            Keypad(
                onDigit = { if (pin.length < 8) pin += it; error = false },
                onBackspace = { pin = pin.dropLast(1) },
                onConfirm = {
                    val silo = "SILO-" + name.trim().uppercase().replace(" ", "-").ifEmpty { "OWNER" }
                    error = !onEnrol(silo, name.trim().ifEmpty { "Owner" }, pin)
                },
                confirmEnabled = pin.length >= 4 && name.isNotBlank(),
            )
            Spacer(Modifier.height(16.dp))
        }
    }
}

/** Single-line name field with a placeholder while empty. */
@Composable
private fun NameField(value: String, onChange: (String) -> Unit) {
    val style = Ambient.title.copy(fontSize = 20.sp)
    // The decorationBox draws the placeholder in the same padded box before the inner field, and
    // only while the value is empty. The cursor and typed text therefore sit on top of it and
    // replace it once typing starts.
    BasicTextField(
        value = value,
        onValueChange = onChange,
        textStyle = style,
        singleLine = true,
        cursorBrush = SolidColor(Ambient.accent2),
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(10.dp))
            .background(Ambient.text.copy(alpha = 0.08f))
            .padding(horizontal = 14.dp, vertical = 12.dp),
        decorationBox = { inner ->
            if (value.isEmpty()) {
                BasicText("Your name", style = Ambient.body.copy(color = Ambient.textLo))
            }
            inner()
        },
    )
}
