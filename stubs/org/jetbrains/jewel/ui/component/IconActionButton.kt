// Jewel replacement: Jewel's IconActionButton, an IconButton showing one icon with a tooltip.
package org.jetbrains.jewel.ui.component

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.layout.Layout
import org.jetbrains.jewel.foundation.theme.JewelTheme
import org.jetbrains.jewel.ui.component.styling.IconButtonStyle
import org.jetbrains.jewel.ui.icon.IconKey
import org.jetbrains.jewel.ui.theme.iconButtonStyle

/**
 * An icon button for [key]; [tooltip], when given, shows on hover. Without a [contentDescription]
 * the button's word comes from the tooltip's text.
 */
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
  val tooltipWord = remember { ButtonWord() }
  val button = @Composable {
    IconButton(onClick, modifier, enabled, style) {
      Icon(key, contentDescription ?: tooltipWord.text, colorFilter = colorFilter)
      if (contentDescription == null && tooltip != null) {
        // Composed to read its text, never placed, so never drawn.
        Layout({ CompositionLocalProvider(LocalButtonWord provides tooltipWord) { tooltip() } }) { _, _ ->
          layout(0, 0) {}
        }
      }
    }
  }
  if (tooltip == null) button() else Tooltip(tooltip) { button() }
}
