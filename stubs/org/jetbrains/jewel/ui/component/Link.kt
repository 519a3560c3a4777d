// Jewel replacement: Jewel's Link, clickable BasicText in the link colours.
package org.jetbrains.jewel.ui.component

import androidx.compose.foundation.clickable
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import org.jetbrains.jewel.foundation.theme.JewelTheme
import org.jetbrains.jewel.ui.component.styling.LinkStyle
import org.jetbrains.jewel.ui.component.styling.LinkUnderlineBehavior
import org.jetbrains.jewel.ui.theme.linkStyle

/** Text that calls [onClick] when clicked. */
@Composable
fun Link(
  text: String,
  onClick: () -> Unit,
  modifier: Modifier = Modifier,
  enabled: Boolean = true,
  textStyle: TextStyle = JewelTheme.defaultTextStyle,
  overflow: TextOverflow = TextOverflow.Clip,
  style: LinkStyle = JewelTheme.linkStyle,
) {
  val interactions = remember { MutableInteractionSource() }
  val hovered by interactions.collectIsHoveredAsState()
  val pressed by interactions.collectIsPressedAsState()
  val colors = style.colors
  // Focused and visited colours are never chosen here, and no focus outline is drawn. Jewel's Link
  // also tracks focused and visited states.
  val color =
    when {
      !enabled -> colors.contentDisabled
      pressed -> colors.contentPressed
      hovered -> colors.contentHovered
      else -> colors.content
    }
  val underline = style.underlineBehavior == LinkUnderlineBehavior.ShowAlways || (hovered && enabled)
  BasicText(
    text,
    modifier
      .hoverable(interactions, enabled)
      .clickable(interactions, null, enabled, role = Role.Button, onClick = onClick),
    textStyle.merge(
      TextStyle(color = color, textDecoration = if (underline) TextDecoration.Underline else null),
    ),
    overflow = overflow,
    maxLines = 1,
  )
}
