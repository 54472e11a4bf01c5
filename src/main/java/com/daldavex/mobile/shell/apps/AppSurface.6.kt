package com.daldavex.mobile.shell.apps

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.daldavex.mobile.shell.Ambient
import com.daldavex.mobile.shell.AmbientGlyph
import com.daldavex.mobile.shell.AmbientScheme
import com.daldavex.mobile.shell.paletteFor

// A selectable row that shows a scheme's colour swatch, its label and a check mark when selected.
@Composable
private fun SchemeRow(scheme: AmbientScheme, selected: Boolean, onPick: () -> Unit) {
    // The palette is looked up for the row's own scheme, not the active one, so each swatch
    // previews its scheme.
    val pal = paletteFor(scheme)
    Row(
        Modifier
            .fillMaxWidth()
            .padding(vertical = 7.dp)
            .then(tap { onPick() }),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A little swatch previewing the scheme's ink and text colours.
        Box(
            Modifier
                .size(34.dp, 22.dp)
                .clip(RoundedCornerShape(4.dp))
                .background(pal.ink)
                .border(1.dp, if (selected) Ambient.accent2 else pal.glassLine, RoundedCornerShape(4.dp)),
            contentAlignment = Alignment.Center,
        ) {
            // This 16x3dp bar is centred in the 34x22dp swatch, drawing the text colour over the
            // ink colour as a contrast preview.
            Box(
                Modifier
                    .size(16.dp, 3.dp)
                    .clip(RoundedCornerShape(2.dp))
                    .background(pal.text),
            )
        }
        Spacer(Modifier.width(12.dp))
        // Weight 1f lets the label take all width left after the 34dp swatch and 12dp gap, pushing
        // the check mark to the row's end.
        BasicText(scheme.label, Modifier.weight(1f), style = Ambient.body.copy(fontSize = 15.sp))
        // The check glyph is added only when selected, so unselected rows are shorter by its 16dp;
        // the weighted label absorbs the difference.
        if (selected) AmbientGlyph("check", 16.dp, Ambient.accent2)
    }
}
