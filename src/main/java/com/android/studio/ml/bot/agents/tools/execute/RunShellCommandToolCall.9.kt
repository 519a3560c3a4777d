package com.android.studio.ml.bot.agents.tools.execute

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.android.studio.ml.bot.ui.compose.StudioBotComposeUi
import com.google.aiplugin.agents.tools.execute.RunShellStateProvider
import org.jetbrains.jewel.ui.Orientation
import org.jetbrains.jewel.ui.component.Divider

// Body of a restored tool call: the command, its read-only terminal output, a divider and the bottom bar.
@Composable
private fun restoredToolBody(
  toolHandler: RunShellStateProvider.Restored,
  terminalState: TerminalState,
) {
  Column(
    modifier = Modifier,
    verticalArrangement = Arrangement.Top,
    horizontalAlignment = Alignment.Start,
  ) {
    ExpandedShellCommandText(toolHandler.command)
    // wrapContentHeight keeps short output compact, while heightIn caps tall output at 250dp so
    // one long result cannot stretch the timeline.
    Box(
      modifier =
        Modifier.Companion.wrapContentHeight().heightIn(max = 250.dp).fillMaxWidth(),
      contentAlignment = Alignment.TopStart,
    ) {
      // The terminal is non-interactive, does not request focus and does not auto-scroll, so
      // showing a restored call leaves focus and the scroll position where they were.
      ComposeTerminalWidget(
        terminalState = terminalState,
        ttyConnector = RestoredTtyConnector(""),
        isInteractive = false,
        requestFocus = false,
        autoScroll = false,
      )
    }
    Divider(
      orientation = Orientation.Horizontal,
      modifier = Modifier.Companion.fillMaxWidth(),
      color = StudioBotComposeUi.Timeline.History.Message.BotResponse.Tool.borderColor,
    )
    // A restored call gets no start time and no approval rationale.
    ShellCommandBottomBar(
      toolHandler = toolHandler,
      terminalState = terminalState,
      startTime = null,
      approvalRationale = null,
    )
  }
}

// Header shown in the outlined tool call row.
@Composable
private fun RowScope.outlinedToolHeader(
  toolHandler: RunShellStateProvider,
  isCollapsed: Boolean,
) {
  ShellCommandHeader(toolHandler, isCollapsed, Modifier.padding(start = 2.dp))
}
