// Jewel replacement: Jewel's IconButton, a clickable Box with a hover and press background; with
// only an icon inside, it shows the icon's word beside it.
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
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.takeOrElse
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.jetbrains.jewel.foundation.theme.JewelTheme
import org.jetbrains.jewel.ui.component.styling.IconButtonStyle
import org.jetbrains.jewel.ui.theme.iconButtonStyle

/**
 * A small button around an icon; [content] gets the button's current state. When [content] shows
 * an [Icon] and no [Text], the icon's word follows it, dimmed with the icon when disabled; the
 * word takes room in the button's own size, so a button given too little room cuts it.
 */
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
  val word = remember { ButtonWord() }
  val shownWord = word.iconWord.takeIf { word.text == null }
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
    Row(verticalAlignment = Alignment.CenterVertically) {
      Box(Modifier.alpha(if (enabled || shownWord == null) 1f else 0.4f), contentAlignment = Alignment.Center) {
        CompositionLocalProvider(LocalButtonWord provides word) { content(state) }
      }
      if (shownWord != null) {
        Text(
          shownWord,
          Modifier.padding(start = 4.dp, end = 2.dp),
          color = if (enabled) JewelTheme.contentColor else JewelTheme.globalColors.text.info,
          fontSize = 12.sp,
          softWrap = false,
          maxLines = 1,
        )
      }
    }
  }
}
