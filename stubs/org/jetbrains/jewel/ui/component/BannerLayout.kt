// Jewel replacement: the shared layout of Jewel's banners: icon, text, links and icon actions.
package org.jetbrains.jewel.ui.component

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import org.jetbrains.jewel.foundation.theme.LocalContentColor
import org.jetbrains.jewel.ui.component.banner.BannerIconActionScope
import org.jetbrains.jewel.ui.component.banner.BannerLinkActionScope
import org.jetbrains.jewel.ui.component.styling.InlineBannerStyle

/** Lays out a banner in [style]'s colours within [shape]. */
@Composable
internal fun BannerLayout(
  modifier: Modifier,
  title: String?,
  icon: (@Composable () -> Unit)?,
  linkActions: (BannerLinkActionScope.() -> Unit)?,
  iconActions: (BannerIconActionScope.() -> Unit)?,
  style: InlineBannerStyle,
  shape: Shape,
  textStyle: TextStyle,
  content: @Composable () -> Unit,
) {
  val links = BannerLinkActionScope().apply { linkActions?.invoke(this) }.actions
  val iconButtons = BannerIconActionScope().apply { iconActions?.invoke(this) }.actions
  Row(
    modifier.background(style.background, shape).border(1.dp, style.border, shape).padding(12.dp),
    horizontalArrangement = Arrangement.spacedBy(8.dp),
  ) {
    icon?.invoke()
    Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(8.dp)) {
      title?.let { Text(it, fontWeight = FontWeight.Bold, style = textStyle) }
      CompositionLocalProvider(LocalContentColor provides textStyle.color) { content() }
      if (links.isNotEmpty()) {
        Row(horizontalArrangement = Arrangement.spacedBy(16.dp)) {
          links.forEach { (text, onClick) -> Link(text, onClick, textStyle = textStyle) }
        }
      }
    }
    if (iconButtons.isNotEmpty()) {
      Row(verticalAlignment = Alignment.CenterVertically) {
        iconButtons.forEach { action ->
          IconActionButton(
            action.icon,
            action.contentDescription,
            action.onClick,
            tooltip = action.tooltipText?.let { text -> { Text(text) } },
          )
        }
      }
    }
  }
}
