// Jewel replacement: Jewel's Icon, painting a placeholder shape per icon key through Image.
package org.jetbrains.jewel.ui.component

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.isSpecified
import androidx.compose.ui.unit.dp
import org.jetbrains.jewel.ui.icon.IconKey
import org.jetbrains.jewel.ui.painter.PainterHint
import org.jetbrains.jewel.ui.painter.PlaceholderIconPainter
import org.jetbrains.jewel.ui.painter.hints.Badge

/** Shows the icon named by [key], 16dp unless [modifier] sizes it. */
@Composable
fun Icon(
  key: IconKey,
  contentDescription: String?,
  modifier: Modifier = Modifier,
  tint: Color = Color.Unspecified,
  colorFilter: ColorFilter? = null,
  hints: Array<out PainterHint> = emptyArray(),
) {
  val badge = hints.filterIsInstance<Badge>().firstOrNull()
  val painter = remember(key, badge?.color) { PlaceholderIconPainter(key, badge) }
  Image(
    painter,
    contentDescription,
    modifier.size(16.dp),
    colorFilter = if (tint.isSpecified) ColorFilter.tint(tint) else colorFilter,
  )
}
