package com.android.studio.ml.bot.agents.tools.execute

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import com.android.studio.ml.bot.ui.compose.KnownIcon
import com.android.studio.ml.bot.ui.compose.StudioBotComposeUi
import com.android.studio.ml.bot.ui.compose.components.KnownIcon
import com.google.aiplugin.agents.BasicToolIcon
import com.google.aiplugin.agents.tools.execute.RunShellStateProvider
import org.jetbrains.jewel.foundation.theme.JewelTheme
import org.jetbrains.jewel.ui.component.InfoText
import org.jetbrains.jewel.ui.component.Text

// Draws the header row of a shell command tool call: the shell
// icon, the description and the main command names.
@Composable
private fun ShellCommandHeader(
  toolHandler: RunShellStateProvider,
  isCollapsed: Boolean,
  modifier: Modifier = Modifier,
) {
  // Re-parsed only when the command or the shell changes.
  val mainShellCommandNames = remember(toolHandler.command, toolHandler.shell) {
    getMainShellCommandNames(toolHandler.command, toolHandler.shell)
  }

  val contentColor =
    if (isCollapsed) {
      StudioBotComposeUi.Timeline.History.Message.BotResponse.Tool.foregroundColor
    } else {
      JewelTheme.globalColors.text.normal
    }
  val textStyle = JewelTheme.typography.medium
  Row(
    modifier = modifier,
    horizontalArrangement = Arrangement.spacedBy(4.dp),
    verticalAlignment = Alignment.CenterVertically,
  ) {
    // The cast requires the SHELL icon to be a KnownIcon, otherwise it throws. Dimmed when
    // collapsed.
    KnownIcon(BasicToolIcon.SHELL.icon as KnownIcon, Modifier.size(16.dp).alpha(if (isCollapsed) 0.7f else 1f))
    Row(
      horizontalArrangement = Arrangement.spacedBy(8.dp),
      verticalAlignment = Alignment.Top,
    ) {
      // The non-filling weight lets a long description shrink and ellipsize first, leaving room
      // for the command names. A blank description shows a generic label.
      Text(
        text = toolHandler.description.ifBlank { "Run terminal command" },
        overflow = TextOverflow.Ellipsis,
        maxLines = 1,
        style = textStyle,
        modifier = Modifier.weight(1f, fill = false),
        color = contentColor,
      )
      // Blank names add no second label.
      if (mainShellCommandNames.isNotBlank()) {
        val shellTextStyle = JewelTheme.typography.consoleTextStyle
        val fontSize = remember(shellTextStyle, textStyle) {
          // Keeps the console font but takes the description's font size, and drops the console
          // line height, so both texts line up in one row.
          shellTextStyle.copy(fontSize = textStyle.fontSize, lineHeight = TextUnit.Unspecified)
        }
        InfoText(
          text = mainShellCommandNames,
          overflow = TextOverflow.Ellipsis,
          maxLines = 1,
          style = fontSize,
        )
      }
    }
  }
}
