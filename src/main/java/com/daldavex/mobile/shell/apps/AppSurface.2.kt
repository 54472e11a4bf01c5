package com.daldavex.mobile.shell.apps

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.daldavex.mobile.runtime.AmbientApp
import com.daldavex.mobile.shell.Ambient
import com.daldavex.mobile.shell.AmbientGlyph

// Top bar of an app screen: a tappable back glyph next to the app's name and tagline.
@Composable
private fun AppBar(app: AmbientApp, onBack: () -> Unit) {
    androidx.compose.foundation.layout.Row(
        Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 12.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The 30dp box is the touch target, larger than the 20dp glyph; CenterStart keeps the
        // glyph flush with the row's left padding so it lines up with the title below.
        Box(
            Modifier
                .size(30.dp)
                .then(tap(onClick = { onBack() })),
            contentAlignment = Alignment.CenterStart
        ) { AmbientGlyph("back", 20.dp, Ambient.Text) }
        // The gap is small because the box already leaves empty space to the right of the glyph.
        Spacer(Modifier.width(4.dp))
        Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            // Sizes are overridden on copies of the shared styles, so other uses of Title and
            // Label keep their own sizes.
            BasicText(app.name, style = Ambient.Title.copy(fontSize = 19.sp))
            BasicText(app.tagline, style = Ambient.Label.copy(fontSize = 12.5.sp))
        }
    }
}
