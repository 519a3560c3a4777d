// Jewel replacement: stands in for the host's icon art: one solid shape in a colour chosen by the
// icon key.
package org.jetbrains.jewel.ui.painter

import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.painter.Painter
import org.jetbrains.jewel.ui.icon.IconKey

/**
 * Paints [key] as a filled circle or rounded square whose colour and form follow the key's path,
 * so different icons differ.
 */
class PlaceholderIconPainter(key: IconKey) : Painter() {
  private val hash = key.path().hashCode()
  private val color = Color.hsv((hash ushr 1) % 360f, 0.55f, 0.75f)
  private val round = hash and 1 == 0

  override val intrinsicSize: Size = Size(16f, 16f)

  override fun DrawScope.onDraw() {
    val inset = size.minDimension / 8
    val shapeSize = Size(size.width - 2 * inset, size.height - 2 * inset)
    if (round) {
      drawCircle(color, radius = shapeSize.minDimension / 2)
    } else {
      drawRoundRect(color, Offset(inset, inset), shapeSize, CornerRadius(inset, inset))
    }
  }
}
