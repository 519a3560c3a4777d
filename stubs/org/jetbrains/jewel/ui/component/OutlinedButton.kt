// Jewel replacement: Jewel's OutlinedButton, a bordered clickable Row.
package org.jetbrains.jewel.ui.component

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import org.jetbrains.jewel.foundation.theme.JewelTheme
import org.jetbrains.jewel.ui.component.styling.ButtonStyle
import org.jetbrains.jewel.ui.theme.outlinedButtonStyle

/** A secondary button. */
@Composable
fun OutlinedButton(
  onClick: () -> Unit,
  modifier: Modifier = Modifier,
  enabled: Boolean = true,
  style: ButtonStyle = JewelTheme.outlinedButtonStyle,
  content: @Composable RowScope.() -> Unit,
) {
  ButtonImpl(onClick, modifier, enabled, style, content)
}
