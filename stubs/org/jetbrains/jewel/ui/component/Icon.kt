// Jewel replacement: Jewel's Icon: the key's SVG file where the resources hold one, else a
// placeholder shape per icon key, through Image.
package org.jetbrains.jewel.ui.component

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.isSpecified
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.loadSvgPainter
import androidx.compose.ui.unit.dp
import org.jetbrains.jewel.ui.icon.IconKey
import org.jetbrains.jewel.ui.painter.PainterHint
import org.jetbrains.jewel.ui.painter.PlaceholderIconPainter
import org.jetbrains.jewel.ui.painter.hints.Badge

/**
 * Shows the icon named by [key], 16dp unless [modifier] sizes it; inside a button it also gives
 * the button its word.
 */
@Suppress("DEPRECATION")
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
  val density = LocalDensity.current
  val painter =
    remember(key, density) {
      key.iconClass.classLoader.getResourceAsStream(key.path())?.use { loadSvgPainter(it, density) }
        ?: PlaceholderIconPainter(key)
    }
  LocalButtonWord.current?.let { SideEffect { it.iconWord = buttonWord(contentDescription, key) } }
  Image(
    painter,
    contentDescription,
    modifier.size(16.dp).drawWithContent {
      drawContent()
      badge?.let { drawCircle(it.color, size.minDimension / 5, Offset(size.width * 0.8f, size.height * 0.2f)) }
    },
    colorFilter = if (tint.isSpecified) ColorFilter.tint(tint) else colorFilter,
  )
}
