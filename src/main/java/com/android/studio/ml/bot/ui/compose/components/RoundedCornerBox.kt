/*
 * Wraps content in a padded box with rounded corners and a border, whose background follows the
 * pointer. The box tracks hover through its own interaction source. All sizes come from the shared
 * StudioBotComposeUi.RoundedCornerBox values.
 */
package com.android.studio.ml.bot.ui.compose.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.takeOrElse
import com.android.studio.ml.bot.ui.compose.StudioBotComposeUi

/**
 * A padded box with rounded corners on [backgroundColor], outlined in [borderColor]; while the
 * pointer is over it the background turns [hoverColor] (Unspecified: unchanged).
 */
@Composable
fun RoundedCornerBox(
  modifier: Modifier = Modifier,
  backgroundColor: Color = StudioBotComposeUi.RoundedCornerBox.background,
  borderColor: Color = StudioBotComposeUi.RoundedCornerBox.border,
  hoverColor: Color = Color.Unspecified,
  content: @Composable () -> Unit,
) {
  // Remembered so that the hover state survives recomposition.
  val interactionSource = remember { MutableInteractionSource() }
  val isHovered by interactionSource.collectIsHoveredAsState()
  val shape = RoundedCornerShape(StudioBotComposeUi.RoundedCornerBox.cornerSize)
  // An Unspecified hoverColor falls back to backgroundColor, so by default hovering changes
  // nothing.
  val background = if (isHovered) hoverColor.takeOrElse { backgroundColor } else backgroundColor
  // Background and border are applied before padding, so they cover the padded area and the
  // padding sits inside the border.
  Box(
    modifier
      .hoverable(interactionSource)
      .background(background, shape)
      .border(StudioBotComposeUi.RoundedCornerBox.borderWidth, borderColor, shape)
      .padding(StudioBotComposeUi.RoundedCornerBox.padding)
  ) {
    content()
  }
}
