/*
 * Provides small composable building blocks (cards, key/value rows, tabs, avatars, list rows, text
 * fields, buttons and an empty state) that screens assemble, with colours and text styles
 * defaulting to Ambient values. The pieces hold no data of their own: callers pass every value in
 * and get clicks, tab selections, edits and submits back through callbacks. The only remembered
 * state is interaction sources and, in ListRow, an animated press scale. Every clickable sets
 * indication to null, so ListRow's scale is the only visible press feedback. PillButton reuses tap
 * to get its 48dp minimum height.
 */
package com.daldavex.mobile.shell.apps

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.daldavex.mobile.shell.Ambient
import com.daldavex.mobile.shell.AmbientGlyph

/** A clickable modifier with a 48dp minimum touch target and no indication. */
@Composable
fun tap(enabled: Boolean = true, onClick: () -> Unit): Modifier {
    // Remembering the source keeps one instance across recompositions, so a press in progress is
    // not lost when the caller recomposes. This is also why tap must be @Composable and can only
    // be called during composition.
    val src = remember { MutableInteractionSource() }
    // The chain starts from a bare Modifier, so callers attach it with then(), as PillButton does.
    return Modifier
        .defaultMinSize(minHeight = 48.dp)   // the one touch-target rule
        .clickable(
            interactionSource = src,
            indication = null,               // no grey overlay
            enabled = enabled,
            onClick = { onClick() },
        )
}

/** A quiet inset card. */
@Composable
fun Card(content: @Composable ColumnScope.() -> Unit) {
    // The clip comes before the background so the fill has rounded corners, and the padding comes
    // last so the content sits inside the tinted area. The tint is Ambient.text at 6% alpha, not a
    // separate surface colour.
    Column(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(Ambient.text.copy(alpha = 0.06f))
            .padding(13.dp),
    ) { content() }
}

/** A label / value row. */
@Composable
fun KeyValue(key: String, value: String, colour: Color = Ambient.textHi) {
    // SpaceBetween pins the key to the start and the value to the end.
    Row(
        Modifier.fillMaxWidth().padding(vertical = 2.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
    ) {
        BasicText(key, style = Ambient.label)
        // Keeps at least 12dp between key and value when both are long.
        Spacer(Modifier.width(12.dp))
        // The value may take two lines; the key has no line limit.
        BasicText(value, style = Ambient.readout.copy(color = colour), maxLines = 2)
    }
}

/** Small group heading. */
@Composable fun SectionLabel(text: String) {
    // The spacer goes into the caller's layout, so in a Column it adds 8dp below the heading.
    BasicText(text, style = Ambient.caption)
    Spacer(Modifier.height(8.dp))
}

/**
 * Underline tabs: a short accent rule under the active label.
 * [tabs] is the labels in order; [selected] the active index.
 */
@Composable
fun Tabs(tabs: List<String>, selected: Int, onSelect: (Int) -> Unit) {
    Row(
        Modifier.fillMaxWidth().padding(horizontal = 4.dp),
        horizontalArrangement = Arrangement.SpaceEvenly,
    ) {
        // Nothing checks selected against the list, so an index such as -1 or tabs.size leaves
        // every tab inactive.
        tabs.forEachIndexed { i, t ->
            val active = i == selected
            // remember inside the loop is tied to the loop position, so if the list changes, each
            // source follows its index, not its label.
            val src = remember { MutableInteractionSource() }
            Column(
                Modifier.clickable(
                    interactionSource = src, indication = null,
                    onClick = { onSelect(i) },
                ).padding(horizontal = 6.dp, vertical = 8.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                BasicText(
                    t,
                    style = Ambient.label.copy(
                        color = if (active) Ambient.textHi else Ambient.textLo,
                        fontSize = 13.5.sp,
                    ),
                )
                Spacer(Modifier.height(5.dp))
                // An inactive tab keeps a 0dp-wide rule, so its 2dp height and the 5dp spacer
                // still count and all labels stay on the same baseline.
                Box(
                    Modifier.height(2.dp).width(if (active) 18.dp else 0.dp)
                        .clip(RoundedCornerShape(2.dp)).background(Ambient.accent2),
                )
            }
        }
    }
}

/** Initials in a soft disc. */
@Composable
fun Avatar(
    initials: String,
    size: Dp = 38.dp,
    tint: Color = Ambient.accent,
) {
    Box(
        Modifier.size(size).clip(CircleShape).background(tint.copy(alpha = 0.22f)),
        contentAlignment = Alignment.Center,
    ) {
        // The font scales with the disc: at the default 38dp the initials are 38 × 0.36 = 13.68sp.
        // Initials are shown as given, with no trimming or line limit.
        BasicText(initials, style = Ambient.body.copy(
            color = Ambient.textHi, fontSize = (size.value * 0.36f).sp))
    }
}

/**
 * Leading slot, title with optional subtitle, trailing slot. With [onClick]
 * the row is clickable and scales slightly while pressed.
 */
@Composable
fun ListRow(
    title: String,
    subtitle: String? = null,
    leading: (@Composable () -> Unit)? = null,
    trailing: (@Composable () -> Unit)? = null,
    titleColour: Color = Ambient.textHi,
    onClick: (() -> Unit)? = null,
) {
    val interaction = remember { MutableInteractionSource() }
    // The pressed flag follows the press itself, so the row shrinks while it is held down.
    val pressed = interaction.collectIsPressedAsState()
    // At 0.985 a 360dp-wide row draws about 5.4dp narrower while held. The stiff spring makes both
    // the shrink and the release quick.
    val target = if (pressed.value) 0.985f else 1f
    val scale by animateFloatAsState(
        target,
        animationSpec = spring(stiffness = 900f),
        label = "rowPress",
    )
    // scale is a draw-time transform, so layout size and touch area stay the same. When onClick is
    // null nothing emits presses, so the row stays at scale 1.
    Row(
        Modifier.fillMaxWidth()
            .scale(scale)
            .then(if (onClick != null) Modifier.clickable(
                interactionSource = interaction,
                indication = null,
                onClick = onClick,
            ) else Modifier)
            .padding(vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The spacer is added only with a leading slot, so without one the title starts flush at
        // the row's edge.
        if (leading != null) { leading(); Spacer(Modifier.width(13.dp)) }
        // weight(1f) gives the text column whatever width the slots leave, keeping the trailing
        // slot at the end; titles longer than that are cut to one line.
        Column(Modifier.weight(1f)) {
            BasicText(title, style = Ambient.body.copy(color = titleColour, fontSize = 16.sp),
                maxLines = 1)
            if (subtitle != null) {
                BasicText(subtitle, style = Ambient.label.copy(fontSize = 13.5.sp),
                    maxLines = 1)
            }
        }
        if (trailing != null) { Spacer(Modifier.width(10.dp)); trailing() }
    }
}

/**
 * Single-line text field on a quiet surface, with a placeholder in
 * Ambient.textLo and an accent cursor.
 */
@Composable
fun Field(
    value: String,
    placeholder: String,
    onChange: (String) -> Unit,
    modifier: Modifier = Modifier,
    textStyle: TextStyle = Ambient.body.copy(fontSize = 16.sp),
    enabled: Boolean = true,
    onSubmit: (() -> Unit)? = null,
    accent: Color = Ambient.accent2,
) {
    // The caller's modifier comes first, then the fill, rounding, tint and padding, so the tinted
    // surface spans the caller's bounds.
    BasicTextField(
        value, onChange,
        modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(10.dp))
            .background(Ambient.text.copy(alpha = 0.07f))
            .padding(horizontal = 12.dp, vertical = 11.dp),
        enabled = enabled,
        singleLine = true,
        textStyle = textStyle,
        keyboardActions = KeyboardActions(onDone = { onSubmit?.invoke() }),
        cursorBrush = SolidColor(accent),
        decorationBox = { inner ->
            if (value.isEmpty()) {
                // The check uses the value passed in, so the placeholder comes back whenever the
                // caller clears its state. It copies textStyle, so only the colour differs from
                // typed text.
                BasicText(placeholder, style = textStyle.copy(color = Ambient.textLo))
            }
            inner()
        },
    )
}

/**
 * A rounded action button: tinted when enabled, dimmed when disabled, with
 * an optional leading glyph.
 */
@Composable
fun Action(
    label: String,
    modifier: Modifier = Modifier,
    glyph: String? = null,
    tint: Color = Ambient.accent2,
    enabled: Boolean = true,
    onClick: () -> Unit,
) {
    // The caller's modifier sets the outer bounds, and the tint and click area then cover the
    // whole button including its padding.
    Row(
        modifier
            .clip(RoundedCornerShape(11.dp))
            .background(tint.copy(alpha = if (enabled) 0.18f else 0.06f))
            .clickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = null,
                enabled = enabled,
                onClick = { onClick() },
            )
            .padding(horizontal = 14.dp, vertical = 11.dp),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (glyph != null) {
            // When disabled, glyph and label both switch to Ambient.textLo and the background
            // drops from 18% to 6% of the tint.
            AmbientGlyph(glyph, 16.dp, if (enabled) tint else Ambient.textLo)
            Spacer(Modifier.width(8.dp))
        }
        BasicText(label, style = Ambient.body.copy(
            color = if (enabled) tint else Ambient.textLo, fontSize = 15.sp))
    }
}

/** Empty state: one dim glyph, a title, and a quiet detail line. */
@Composable
fun EmptyState(glyph: String, title: String, detail: String) {
    Column(
        Modifier.fillMaxWidth().padding(horizontal = 26.dp, vertical = 46.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The glyph is drawn at 30% of Ambient.text so it stays behind the title in weight.
        AmbientGlyph(glyph, 28.dp, Ambient.text.copy(alpha = 0.30f))
        Spacer(Modifier.height(14.dp))
        BasicText(title, style = Ambient.body.copy(color = Ambient.text))
        Spacer(Modifier.height(7.dp))
        BasicText(detail, style = Ambient.label.copy(color = Ambient.textFaint, fontSize = 13.sp))
    }
}

/** A small rounded button with its word in [color]; dimmed when disabled. */
@Composable
fun PillButton(text: String, color: Color, enabled: Boolean = true, onClick: () -> Unit) {
    // RoundedCornerShape(50) means 50% corners, which gives a fully rounded pill at any size. tap
    // comes before the padding, so the 48dp minimum covers the padded box with the text centred
    // inside it.
    Box(
        Modifier
            .clip(RoundedCornerShape(50))
            .background(color.copy(alpha = if (enabled) 0.18f else 0.06f))
            .then(tap(enabled, onClick))
            .padding(horizontal = 16.dp, vertical = 10.dp),
        contentAlignment = Alignment.Center,
    ) {
        BasicText(text, style = Ambient.label.copy(color = if (enabled) color else Ambient.textLo))
    }
}
