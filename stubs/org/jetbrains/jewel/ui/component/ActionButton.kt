// Jewel replacement: Jewel's ActionButton, an IconButton around any content.
package org.jetbrains.jewel.ui.component

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import org.jetbrains.jewel.foundation.theme.JewelTheme
import org.jetbrains.jewel.ui.component.styling.IconButtonStyle
import org.jetbrains.jewel.ui.theme.iconButtonStyle

/** A toolbar-style button showing [content]. */
@Composable
fun ActionButton(
  onClick: () -> Unit,
  modifier: Modifier = Modifier,
  enabled: Boolean = true,
  style: IconButtonStyle = JewelTheme.iconButtonStyle,
  content: @Composable BoxScope.() -> Unit,
) {
  IconButton(onClick, modifier, enabled, style) { content() }
}
