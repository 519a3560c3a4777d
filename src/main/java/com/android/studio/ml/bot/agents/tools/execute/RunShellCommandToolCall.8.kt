package com.android.studio.ml.bot.agents.tools.execute

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.android.studio.ml.bot.ui.compose.StudioBotComposeUi
import com.google.aiplugin.agents.tools.execute.RunShellStateProvider
import com.google.aiplugin.agents.tools.execute.Status
import org.jetbrains.jewel.ui.Orientation
import org.jetbrains.jewel.ui.component.Divider

/** Active view for the shell command tool call. */
@Composable
internal fun ActiveRunShellCommandToolCall(toolHandler: RunShellStateProvider.Active) {
  // The state holder is remembered only once, so a later handler passed here keeps the first
  // handler's status. Reads through the delegate still recompose whenever that status changes.
  val currentStatus by remember { toolHandler.currentStatus }
  var statusMessage by remember { mutableStateOf("") }
  var isBodyCollapsed by remember { mutableStateOf(false) }
  var hasUserControlledCollapsedState by remember { mutableStateOf(false) }
  // Created outside the branch so the same terminal state survives while no connector is present,
  // and the bottom bar shares it.
  val terminalState = rememberTerminalState()
  val ttyConnector by remember { toolHandler.ttyConnector }

  ToolBodyContainer(
    isExpanded = !isBodyCollapsed,
    currentStatus,
    onToggle = {
      hasUserControlledCollapsedState = true
      isBodyCollapsed = !isBodyCollapsed
    },
  ) {
    Column(
      verticalArrangement = Arrangement.Top,
      horizontalAlignment = Alignment.Start,
    ) {
      ExpandedShellCommandText(toolHandler.command)

      if (ttyConnector != null) {
        // Terminal output is capped in height
        Box(modifier = Modifier.wrapContentHeight().heightIn(max = 250.dp).fillMaxWidth()) {
          // Remembered so the widget gets the same callback instance on every recomposition. Key
          // presses replace the status message.
          val onUpdateStatusMessage = remember<(String) -> Unit> { { statusMessage = it } }
          // A delegated property cannot be smart-cast, so the non-null check above guards the
          // assertion. A Waiting status counts as completed output.
          ComposeTerminalWidget(
            terminalState = terminalState,
            ttyConnector = ttyConnector!!,
            isCompleted = currentStatus == Status.Waiting,
            isInteractive = toolHandler.interactive,
            onMouseClickFromComponent = toolHandler.interactive,
            onKeyPress = onUpdateStatusMessage,
          )
        }
      } else {
        // Spacing when there is no terminal
        Spacer(modifier = Modifier.height(8.dp))
      }

      Divider(
        orientation = Orientation.Horizontal,
        modifier = Modifier.fillMaxWidth(),
        color = StudioBotComposeUi.Timeline.History.Message.BotResponse.Tool.borderColor,
      )

      ShellCommandBottomBar(
        toolHandler,
        toolHandler.startTime,
        toolHandler.approvalRationale,
        terminalState,
      )
    }
  }
}
