// Jewel replacement: Jewel's IconActionButton, an IconButton showing one icon with a tooltip.
package org.jetbrains.jewel.ui.component

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ColorFilter
import org.jetbrains.jewel.foundation.theme.JewelTheme
import org.jetbrains.jewel.ui.component.styling.IconButtonStyle
import org.jetbrains.jewel.ui.icon.IconKey
import org.jetbrains.jewel.ui.theme.iconButtonStyle

/** An icon button for [key]; [tooltip], when given, shows on hover. */
@Composable
fun IconActionButton(
  key: IconKey,
  contentDescription: String?,
  onClick: () -> Unit,
  modifier: Modifier = Modifier,
  enabled: Boolean = true,
  colorFilter: ColorFilter? = null,
  style: IconButtonStyle = JewelTheme.iconButtonStyle,
  tooltip: (@Composable () -> Unit)? = null,
) {
  val button = @Composable {
    IconButton(onClick, modifier, enabled, style) {
      Icon(key, contentDescription, colorFilter = colorFilter)
    }
  }
  if (tooltip == null) button() else Tooltip(tooltip) { button() }
}
