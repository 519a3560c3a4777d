// Jewel replacement: Jewel's IconButton, a clickable Box with a hover and press background.
package org.jetbrains.jewel.ui.component

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.takeOrElse
import androidx.compose.ui.semantics.Role
import org.jetbrains.jewel.foundation.theme.JewelTheme
import org.jetbrains.jewel.ui.component.styling.IconButtonStyle
import org.jetbrains.jewel.ui.theme.iconButtonStyle

/** A small button around an icon; [content] gets the button's current state. */
@Composable
fun IconButton(
  onClick: () -> Unit,
  modifier: Modifier = Modifier,
  enabled: Boolean = true,
  style: IconButtonStyle = JewelTheme.iconButtonStyle,
  content: @Composable BoxScope.(IconButtonState) -> Unit,
) {
  val interactions = remember { MutableInteractionSource() }
  val hovered by interactions.collectIsHoveredAsState()
  val pressed by interactions.collectIsPressedAsState()
  val state = IconButtonState(enabled, hovered && enabled, pressed && enabled)
  val shape = RoundedCornerShape(style.metrics.cornerSize)
  val background =
    when {
      state.isPressed -> style.colors.backgroundPressed
      state.isHovered -> style.colors.backgroundHovered
      else -> style.colors.background
    }
  Box(
    modifier
      .defaultMinSize(style.metrics.minSize.width, style.metrics.minSize.height)
      .background(background.takeOrElse { Color.Transparent }, shape)
      .border(style.metrics.borderWidth, style.colors.border.takeOrElse { Color.Transparent }, shape)
      .hoverable(interactions, enabled)
      .clickable(interactions, null, enabled, role = Role.Button, onClick = onClick)
      .padding(style.metrics.padding),
    contentAlignment = Alignment.Center,
  ) {
    content(state)
  }
}
