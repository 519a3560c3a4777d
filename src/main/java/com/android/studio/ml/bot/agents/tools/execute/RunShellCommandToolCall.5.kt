package com.android.studio.ml.bot.agents.tools.execute

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.android.studio.ml.bot.ui.compose.StudioBotComposeUi
import org.jetbrains.jewel.foundation.theme.JewelTheme
import org.jetbrains.jewel.ui.component.Text
import org.jetbrains.jewel.ui.component.styling.LinkColors
import org.jetbrains.jewel.ui.component.styling.LinkStyle
import org.jetbrains.jewel.ui.theme.linkStyle
import org.jetbrains.jewel.ui.typography

@Composable
private fun ExpandedShellCommandText(command: String) {
  val smallTextStyle = JewelTheme.typography.small
  val consoleStyle = JewelTheme.typography.consoleTextStyle
  // Keeps the console font family but takes the small style's size and line height, so the command
  // matches surrounding small text; rebuilt whenever either theme style changes.
  val scaledConsoleStyle = remember(consoleStyle, smallTextStyle) {
      consoleStyle.copy(
          fontSize = smallTextStyle.fontSize,
          fontWeight = FontWeight.Bold,
          lineHeight = smallTextStyle.lineHeight
      )
  }
  Text(
    text = command,
    color = JewelTheme.globalColors.text.normal,
    style = scaledConsoleStyle,
    modifier = Modifier.fillMaxWidth().padding(start = 8.dp, end = 8.dp, top = 8.dp),
  )
}

@Composable
private fun rememberShellToolLinkStyle(): LinkStyle {
  val linkStyle = JewelTheme.linkStyle
  val contentColor = StudioBotComposeUi.Timeline.History.Message.BotResponse.Tool.foregroundColor
  // Only pressed and hovered keep the theme's link colors, so those states still give visible
  // feedback; every other state uses the tool foreground color. Keyed on both inputs so a theme
  // change rebuilds the style.
  return remember(linkStyle, contentColor) {
    LinkStyle(
      colors =
        LinkColors(
          content = contentColor,
          contentDisabled = contentColor,
          contentFocused = contentColor,
          contentPressed = linkStyle.colors.contentPressed,
          contentHovered = linkStyle.colors.contentHovered,
          contentVisited = contentColor,
        ),
      metrics = linkStyle.metrics,
      icons = linkStyle.icons,
      underlineBehavior = linkStyle.underlineBehavior,
    )
  }
}
