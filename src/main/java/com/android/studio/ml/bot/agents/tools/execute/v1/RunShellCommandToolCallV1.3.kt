package com.android.studio.ml.bot.agents.tools.execute.v1

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.withStyle
import com.android.studio.ml.bot.ui.compose.LayoutTags
import com.android.studio.ml.bot.ui.compose.StudioBotComposeUi
import com.android.studio.ml.bot.ui.compose.timeline.messages.OutlinedToolCall
import com.google.aiplugin.agents.BasicToolIcon
import com.google.aiplugin.agents.tools.execute.v1.RunShellStateProviderV1
import java.io.File
import org.jetbrains.jewel.foundation.theme.JewelTheme
import org.jetbrains.jewel.ui.component.Text
import org.jetbrains.jewel.ui.component.styling.LinkColors
import org.jetbrains.jewel.ui.component.styling.LinkStyle
import org.jetbrains.jewel.ui.theme.linkStyle
import org.jetbrains.jewel.ui.typography

@Composable
private fun RestoredRunShellCommandToolCallV1(
  chunkTag: LayoutTags.Timeline.Content.History.Message.ChunkWithIndex,
  toolHandler: RunShellStateProviderV1.Restored,
  modifier: Modifier = Modifier,
) {
  val tag = LayoutTags.Timeline.Content.History.Message.ChunkWithIndex.ToolCall(chunkTag)
  val terminalState = rememberTerminalState(toolHandler)
  // Starts collapsed; rememberSaveable keeps the user's choice when saved state is restored.
  var collapsed by rememberSaveable { mutableStateOf(true) }
  OutlinedToolCall(
    BasicToolIcon.SHELL.icon,
    "",
    tag,
    modifier,
    collapsed,
    { collapsed = it },
    { ShellCommandTitle(toolHandler) },
    { restoredOutputContent(toolHandler, terminalState) },
    { restoredFooterContent(toolHandler, terminalState) },
  )
}

@Composable
private fun ShellCommandTitle(toolHandler: RunShellStateProviderV1) {
  val effectiveDir = toolHandler.effectiveDirectory
  // Shows the working directory with the user's home abbreviated to "~".
  val displayDir =
    effectiveDir.takeIf { it.isNotBlank() && it != "(unknown)" }?.let { dir ->
      val userHome = System.getProperty("user.home")
      when {
        dir == userHome -> "~"
        // The separator check keeps a sibling path from being abbreviated: with home "/home/ann",
        // "/home/ann/src" becomes "~/src" but "/home/anna" stays as is.
        dir.startsWith("$userHome${File.separator}") -> "~${dir.substring(userHome.length)}"
        else -> dir
      }
    }
  Text(
    text =
      buildAnnotatedString {
        // A blank or "(unknown)" directory leaves displayDir null, so only the command is shown,
        // with no prompt prefix.
        displayDir?.let {
          withStyle(SpanStyle(color = JewelTheme.globalColors.text.info)) { append("$it $ ") }
        }
        append(toolHandler.command)
      },
    color = JewelTheme.globalColors.text.normal,
    style = JewelTheme.typography.medium,
  )
}

@Composable
private fun rememberShellToolLinkStyle(): LinkStyle {
  val baseStyle = JewelTheme.linkStyle
  val foreground = StudioBotComposeUi.Timeline.History.Message.BotResponse.Tool.foregroundColor
  // Keyed on both inputs so the style is rebuilt when the theme or the foreground color changes.
  return remember(baseStyle, foreground) {
    // Pressed and hovered colors come from the theme's link style; every other link state uses the
    // tool foreground color.
    LinkStyle(
      LinkColors(
        foreground,
        foreground,
        foreground,
        baseStyle.colors.contentPressed,
        baseStyle.colors.contentHovered,
        foreground,
      ),
      baseStyle.metrics,
      baseStyle.icons,
      baseStyle.underlineBehavior,
    )
  }
}
