package com.android.studio.ml.bot.agents.tools.execute

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.focusTarget
import androidx.compose.ui.unit.dp
import com.android.studio.ml.bot.ui.compose.LayoutTags.Timeline.Content.History.Message.ChunkWithIndex
import com.android.studio.ml.bot.ui.compose.StudioBotComposeUi
import com.android.studio.ml.bot.ui.compose.components.agent.ToolIconAndTitle
import com.google.aiplugin.agents.tools.UserApprovalProvider.ApprovalStatus
import com.google.aiplugin.agents.tools.execute.RunShellStateProvider
import com.google.aiplugin.agents.tools.execute.Status
import kotlinx.coroutines.delay
import org.jetbrains.jewel.ui.component.Text
import org.jetbrains.jewel.ui.focusOutline
import org.jetbrains.jewel.ui.icons.AllIconsKeys
import kotlin.time.Duration.Companion.seconds

// Draws a shell-command tool call that is still active: it tracks status, approval and the
// terminal, expands the body after a delay once approved, and lays out the tool's header and body.
@Composable
private fun ActiveRunShellCommandToolCall(
  chunkTag: ChunkWithIndex?,
  toolHandler: RunShellStateProvider.Active,
  modifier: Modifier = Modifier
) {
  val status by toolHandler.status.collectAsState()
  val state by toolHandler.state.collectAsState()

  // Expand the output when the command is approved and has been waiting for 5 seconds, unless
  // the user has already expanded or collapsed it themselves.
  val approvalStatus = state.approvalStatus
  var statusMessage by remember { mutableStateOf<String?>(null) }
  // rememberSaveable keeps the user's collapse choice across recreation; the status message is
  // only remembered.
  var isCollapsed by rememberSaveable { mutableStateOf(true) }
  var hasManuallySetCollapsed by rememberSaveable { mutableStateOf(false) }

  // Keyed on status and approval, so any change cancels the pending delay and restarts it; the
  // body only expands if the call stays Waiting for a full 5 seconds.
  LaunchedEffect(status, approvalStatus) {
    // A null approval status counts as approved; Rejected and any other status never auto-expand.
    val canCollapse =
      approvalStatus == null ||
        approvalStatus == ApprovalStatus.ManuallyApproved ||
        approvalStatus == ApprovalStatus.AutoApproved
    if (canCollapse && status == Status.Waiting) {
      delay(5.seconds)
      // Checked after the delay, so a toggle made during the wait wins.
      if (!hasManuallySetCollapsed) {
        isCollapsed = false
      }
    }
  }

  val messageChunkTag =
    chunkTag?.let { com.android.studio.ml.bot.ui.compose.LayoutTags.Timeline.Content.History.Message.ChunkWithIndex.ToolCall(it) }
  val ttyConnector by toolHandler.ttyConnector.collectAsState()
  val terminalState = toolHandler.rememberTerminalState()

  // When either key changes, onDispose closes the terminal before the new effect runs; with a null
  // connector nothing is started, but the terminal is still closed on dispose.
  DisposableEffect(terminalState, ttyConnector) {
    val connector = ttyConnector
    if (connector != null) {
      terminalState.setTtyConnector(connector)
      terminalState.start()
    }
    onDispose { terminalState.close() }
  }

  val toolCornerSize = StudioBotComposeUi.Timeline.History.Message.BotResponse.Tool.cornerSize

  Column(modifier, verticalArrangement = Arrangement.spacedBy(8.dp)) {
    ShellCommandOutlinedToolCall(
      toolHandler = toolHandler,
      layoutTag = messageChunkTag,
      isCollapsed = isCollapsed,
      modifier =
        Modifier.focusOutline(
          terminalState.display.isWindowFocused,
          RoundedCornerShape(toolCornerSize),
        ),
      onToggleCollapsed = { collapsed ->
        // Once the user toggles the window, don't change it for them.
        hasManuallySetCollapsed = true
        isCollapsed = collapsed
      },
      {
        // Falls back to the status's string form when no message is set.
        Text(statusMessage ?: status.toString())
      },
    ) {
      TerminalScreenImpl(
        state = terminalState,
        modifier =
          Modifier.fillMaxWidth().focusTarget().enterKeyListener {
            // Enter runs the parsed command line as a user-requested command.
            toolHandler.runCommand(
              command = terminalState.commandLineParser.commandLine,
              isUserRequested = true,
            )
          },
      )
    }

    if (approvalStatus == ApprovalStatus.Rejected) {
      ToolIconAndTitle(
        icon = AllIconsKeys.Status.FailedInProgress,
        title = "User rejected running command",
        isFilled = true,
        modifier = Modifier.padding(start = 8.dp),
        true,
      )
    }
  }
}
