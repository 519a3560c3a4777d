package com.android.studio.ml.bot.agents.tools.execute

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import com.android.studio.ml.SmlBundle
import com.android.studio.ml.bot.ui.compose.LayoutTags.Timeline.Content.History.Message.ChunkWithIndex
import com.android.studio.ml.bot.ui.compose.StudioBotComposeUi
import com.android.studio.ml.bot.ui.compose.timeline.messages.OutlinedToolCallUi
import com.google.aiplugin.agents.tools.execute.RunShellStateProvider
import com.google.aiplugin.agents.tools.execute.RunShellStateProvider.Restored
import org.jetbrains.jewel.ui.focusOutline

/**
 * Shows a restored shell command as a collapsible card with its earlier output replayed in a
 * terminal.
 */
@Composable
private fun RestoredRunShellCommandToolCall(
  chunkTag: ChunkWithIndex?,
  toolHandler: Restored,
  modifier: Modifier = Modifier,
) {
  // A null chunk tag leaves both the tool call and its body without test tags.
  val toolCallTag = chunkTag?.let { ChunkWithIndex.ToolCall(it) }
  val terminalState = rememberTerminalState(toolHandler)
  // Starts collapsed, and rememberSaveable keeps the user's choice when this composable is
  // recreated.
  val isBodyCollapsed = rememberSaveable { mutableStateOf(true) }
  // Replays the restored output into the terminal when it is not connected yet.
  LaunchedEffect(toolHandler.output) {
    // Connect only once: the check keeps a rerun of this effect from attaching a second connector,
    // and empty output gives nothing to replay.
    if (toolHandler.output.isNotEmpty() && !terminalState.isConnected()) {
      terminalState.connect(RestoredTtyConnector(toolHandler.output))
    }
  }
  ShellCommandOutlinedToolCall(
    toolHandler = toolHandler,
    toolCallTag = toolCallTag,
    isCollapsed = isBodyCollapsed.value,
    modifier =
      modifier.focusOutline(
        terminalState.display.isWindowFocused(),
        RoundedCornerShape(StudioBotComposeUi.Timeline.History.Message.BotResponse.Tool.cornerSize),
      ),
    onCollapsedChange = { isBodyCollapsed.value = it },
  ) {
    TerminalWidget(
      terminalState = terminalState,
      toolHandler = toolHandler,
      modifier =
        Modifier.fillMaxWidth().actionFocus(terminalState.display.isWindowFocused()),
    )
  }
}

@Composable
private fun ShellCommandOutlinedToolCall(
  toolHandler: RunShellStateProvider,
  toolCallTag: ChunkWithIndex.ToolCall?,
  isCollapsed: Boolean,
  modifier: Modifier = Modifier,
  onCollapsedChange: (Boolean) -> Unit,
  extraAction: @Composable (() -> Unit)? = null,
  toolContent: @Composable () -> Unit,
) {
  OutlinedToolCallUi(
    header = {
      ShellCommandToolCallHeader(
        toolHandler = toolHandler,
      )
    },
    expandDesc = SmlBundle.message("sml.studiobot.timeline.agent.tool.expand"),
    collapseDesc = SmlBundle.message("sml.studiobot.timeline.agent.tool.collapse"),
    modifier = if (toolCallTag != null) modifier.testTag(toolCallTag.root) else modifier,
    isCollapsed = isCollapsed,
    onCollapsedChange = onCollapsedChange,
    extraAction = extraAction,
    body = toolContent,
  )
}
