/*
 * Draws a named AmbientIcon glyph on a square Canvas. Path nodes are parsed once per name, the
 * 24-unit grid is scaled to the canvas, and then the skeleton is stroked and any accent filled on
 * top in the same tint.
 */
package com.daldavex.mobile.shell

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathFillType
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.graphics.vector.PathNode
import androidx.compose.ui.graphics.vector.PathParser
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Vector glyph atom: draws a named glyph from its 24×24 grid, scaled to
 * fill a Canvas of the given size.
 */
@Composable
fun AmbientGlyph(
  name: String,
  size: Dp = 24.dp,
  tint: Color = Ambient.text,
  strokeWidth: Float = 1.7f,
  modifier: Modifier = Modifier,
) {
  // Keyed on name, so parsing runs again only when the glyph changes, not on every recomposition.
  val stroked = remember(name) { AmbientIcon.stroked(name) }
  val filledNodes = remember(name) { AmbientIcon.filled(name) }
  Canvas(modifier.size(size)) {
    // The smaller side divided by 24: a 72×48 px canvas gives scale 2, so the glyph fits the short
    // side and sits at the top-left.
    val scale = this.size.minDimension / 24f
    withTransform({ scale(scale, scale, pivot = Offset.Zero) }) {
      // Stroke width is in grid units because it is applied inside the scale, so 1.7 at scale 2
      // draws 3.4 px.
      drawNodes(stroked, tint, strokeWidth, filled = false)
      filledNodes?.let { drawNodes(it, tint, strokeWidth, filled = true) }
    }
  }
}

private fun DrawScope.drawNodes(nodes: List<PathNode>, tint: Color, strokeWidth: Float, filled: Boolean) {
  val path = Path().apply { fillType = PathFillType.NonZero }
  PathParser().addPathNodes(nodes).toPath(path)
  if (filled) {
    drawPath(path, tint)
  } else {
    drawPath(
      path,
      tint,
      style = Stroke(strokeWidth, cap = StrokeCap.Round, join = StrokeJoin.Round),
    )
  }
}
