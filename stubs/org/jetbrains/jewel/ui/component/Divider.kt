// Jewel replacement: Jewel's Divider, a thin line as a background-filled Box.
package org.jetbrains.jewel.ui.component

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.takeOrElse
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import org.jetbrains.jewel.foundation.theme.JewelTheme
import org.jetbrains.jewel.ui.Orientation

/** A line across its container in [orientation]. */
@Composable
fun Divider(
  orientation: Orientation,
  modifier: Modifier = Modifier,
  color: Color = Color.Unspecified,
  thickness: Dp = 1.dp,
  startIndent: Dp = 0.dp,
) {
  // An unspecified colour falls back to the theme's normal border colour here, while Jewel's
  // Divider takes it from its divider style.
  val lineColor = color.takeOrElse { JewelTheme.globalColors.borders.normal }
  val line =
    when (orientation) {
      Orientation.Horizontal ->
        modifier.padding(start = startIndent).fillMaxWidth().height(thickness)
      Orientation.Vertical -> modifier.padding(top = startIndent).fillMaxHeight().width(thickness)
    }
  Box(line.background(lineColor))
}
