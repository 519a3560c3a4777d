// Jewel replacement: Jewel's DefaultButton, a filled clickable Row.
package org.jetbrains.jewel.ui.component

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.takeOrElse
import androidx.compose.ui.semantics.Role
import org.jetbrains.jewel.foundation.theme.JewelTheme
import org.jetbrains.jewel.foundation.theme.LocalContentColor
import org.jetbrains.jewel.ui.component.styling.ButtonStyle
import org.jetbrains.jewel.ui.theme.defaultButtonStyle

/** The primary button of a form. */
@Composable
fun DefaultButton(
  onClick: () -> Unit,
  modifier: Modifier = Modifier,
  enabled: Boolean = true,
  style: ButtonStyle = JewelTheme.defaultButtonStyle,
  content: @Composable RowScope.() -> Unit,
) {
  ButtonImpl(onClick, modifier, enabled, style, content)
}

/** A button drawn in [style]'s colours for its state. */
@Composable
internal fun ButtonImpl(
  onClick: () -> Unit,
  modifier: Modifier,
  enabled: Boolean,
  style: ButtonStyle,
  content: @Composable RowScope.() -> Unit,
) {
  val interactions = remember { MutableInteractionSource() }
  val hovered by interactions.collectIsHoveredAsState()
  val pressed by interactions.collectIsPressedAsState()
  val colors = style.colors
  // Here only the background follows hover and press. The border keeps one colour and a focused
  // button gets no outline, while Jewel's buttons change the border with their state and outline a
  // focused button.
  val background =
    when {
      !enabled -> colors.backgroundDisabled
      pressed -> colors.backgroundPressed
      hovered -> colors.backgroundHovered
      else -> colors.background
    }.takeOrElse { Color.Transparent }
  val shape = RoundedCornerShape(style.metrics.cornerSize)
  CompositionLocalProvider(LocalContentColor provides if (enabled) colors.content else colors.contentDisabled) {
    Row(
      modifier
        .defaultMinSize(style.metrics.minSize.width, style.metrics.minSize.height)
        .background(background, shape)
        .border(style.metrics.borderWidth, colors.border.takeOrElse { Color.Transparent }, shape)
        .hoverable(interactions, enabled)
        .clickable(interactions, null, enabled, role = Role.Button, onClick = onClick)
        .padding(style.metrics.padding),
      horizontalArrangement = Arrangement.Center,
      verticalAlignment = Alignment.CenterVertically,
      content = content,
    )
  }
}
