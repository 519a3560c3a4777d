package com.android.studio.ml.bot.agents.tools.execute.v1

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.android.studio.ml.bot.ui.compose.StudioBotComposeUi
import com.google.aiplugin.agents.tools.UserApprovalProvider
import com.google.aiplugin.agents.tools.execute.v1.RunShellStateProviderV1
import com.google.aiplugin.agents.tools.execute.v1.Status
import com.jediterm.terminal.TtyConnector
import org.jetbrains.jewel.ui.Orientation
import org.jetbrains.jewel.ui.component.Divider

// Body of an active shell-command tool call: the terminal output, a divider and the bottom bar.
@Composable
private fun activeRunShellCommandToolCallV1Content(
    toolHandler: RunShellStateProviderV1.Active,
    terminalState: TerminalState,
    ttyConnectorState: State<TtyConnector?>,
    statusMessageState: MutableState<String>,
    currentStatusState: State<Status>,
) {
  // Reading these delegates during composition recomposes this body when any of the states
  // changes.
  val ttyConnector by ttyConnectorState
  var statusMessage by statusMessageState
  val currentStatus by currentStatusState

  Column {
    // Height follows the terminal output up to a 250dp cap.
    Box(modifier = Modifier.wrapContentHeight().heightIn(max = 250.dp).fillMaxWidth()) {
      // The terminal is only shown once a connector exists.
      if (ttyConnector != null) {
        // Kept across recompositions so the widget receives the same callback each time; it writes
        // through to the statusMessageState given on first composition.
        val onUpdateStatusMessage: (String) -> Unit = remember { { statusMessage = it } }
        ComposeTerminalWidget(
            terminalState,
            ttyConnector!!,
            isWaiting = currentStatus == Status.Waiting,
            interactive = toolHandler.interactive,
            onUpdateStatusMessage = onUpdateStatusMessage,
        )
      }
    }
    Divider(
        orientation = Orientation.Horizontal,
        modifier = Modifier.fillMaxWidth(),
        color = StudioBotComposeUi.Timeline.History.Message.BotResponse.Tool.borderColor,
    )
    ShellCommandBottomBar(toolHandler, toolHandler.startTime, toolHandler.approvalRationale)
  }
}

/**
 * Does nothing and yields null when the handler has no approvalProvider.
 */
private fun onApproval(toolHandler: RunShellStateProviderV1.Active) =
    toolHandler.approvalProvider?.setApprovalStatus(
        UserApprovalProvider.ApprovalStatus.ManuallyApproved)

/**
 * Does nothing and yields null when the handler has no approvalProvider.
 */
private fun onRejection(toolHandler: RunShellStateProviderV1.Active) =
    toolHandler.approvalProvider?.setApprovalStatus(UserApprovalProvider.ApprovalStatus.Rejected)

// Collapse-state handler of a restored shell-command tool call.
private fun restoredBodyCollapsedChanged(
    isBodyCollapsedState: MutableState<Boolean>
): (Boolean) -> Unit {
  var isBodyCollapsed by isBodyCollapsedState
  // The captured delegate makes each call write to isBodyCollapsedState.
  return { isBodyCollapsed = it }
}

// Title of a restored shell-command tool call.
@Composable
private fun restoredRunShellCommandToolCallV1Title(toolHandler: RunShellStateProviderV1.Restored) {
  ShellCommandTitle(toolHandler)
}
