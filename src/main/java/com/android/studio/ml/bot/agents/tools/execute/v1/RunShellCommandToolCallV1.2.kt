package com.android.studio.ml.bot.agents.tools.execute.v1

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.unit.dp
import com.android.studio.ml.bot.ui.compose.KeyedIcon
import com.android.studio.ml.bot.ui.compose.LayoutTags
import com.android.studio.ml.bot.ui.compose.components.agent.ToolIconAndTitle
import com.android.studio.ml.bot.ui.compose.timeline.messages.OutlinedToolCall
import com.android.studio.ml.bot.ui.compose.timeline.messages.PermissionApprovalPanel
import com.google.aiplugin.agents.BasicToolIcon
import com.google.aiplugin.agents.icons.AgentCoreIconsCompose
import com.google.aiplugin.agents.tools.UserApprovalProvider
import com.google.aiplugin.agents.tools.execute.v1.RunShellStateProviderV1
import com.google.aiplugin.agents.tools.execute.v1.Status
import kotlinx.coroutines.delay
import org.jetbrains.jewel.foundation.theme.JewelTheme
import org.jetbrains.jewel.ui.component.Text
import org.jetbrains.jewel.ui.typography

// Renders an active shell tool call: the description, the collapsible terminal output and,
// when needed, the rejection notice or the permission approval panel.
@Composable
private fun ActiveRunShellCommandToolCallV1(
    chunkTag: LayoutTags.Timeline.Content.History.Message.ChunkWithIndex,
    toolHandler: RunShellStateProviderV1.Active,
    modifier: Modifier = Modifier,
) {
  val currentStatus = toolHandler.status.collectAsState()
  val handlerState = toolHandler.state.collectAsState()
  val approvalStatus = handlerState.value.approvalStatus
  val statusMessage = remember { mutableStateOf<String?>(null) }
  val isBodyCollapsed = rememberSaveable { mutableStateOf(true) }
  val hasUserControlledCollapsedState = rememberSaveable { mutableStateOf(false) }

  LaunchedEffect(currentStatus.value, approvalStatus) {
    // A null approval status counts as approved.
    val isWaitingForUserApproval =
        approvalStatus != null &&
            approvalStatus != UserApprovalProvider.ApprovalStatus.ManuallyApproved &&
            approvalStatus != UserApprovalProvider.ApprovalStatus.AutoApproved
    if (isWaitingForUserApproval) {
      return@LaunchedEffect
    }

    val status = currentStatus.value
    if (status == Status.Unknown) {
      return@LaunchedEffect
    }

    if (status == Status.Waiting) {
      // Expand only after a brief delay while the command is still waiting.
      delay(500)
    }

    // Expand the body unless the user has toggled it.
    if (!hasUserControlledCollapsedState.value) {
      isBodyCollapsed.value = false
    }
  }

  if (toolHandler.description.isNotBlank()) {
    Row(
        modifier = Modifier.padding(6.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
      Text(text = toolHandler.description, style = JewelTheme.typography.medium)
    }
  }

  val toolCallTag = LayoutTags.Timeline.Content.History.Message.ChunkWithIndex.ToolCall(chunkTag)

  // Connect the terminal to the TtyConnector once it is available.
  val ttyConnectorState = toolHandler.ttyConnector.collectAsState()
  val terminalState = rememberTerminalState(toolHandler)
  DisposableEffect(terminalState, ttyConnectorState.value) {
    val ttyConnector = ttyConnectorState.value
    if (ttyConnector != null) {
      terminalState.connect(ttyConnector)
    }

    onDispose {
      if (ttyConnector != null) {
        terminalState.disconnect(ttyConnector)
      }
    }
  }

  val icon = BasicToolIcon.SHELL.icon

  OutlinedToolCall(
      icon = icon,
      toolDescription = "",
      tag = toolCallTag,
      modifier = modifier,
      collapsed = isBodyCollapsed.value,
      onToggleCollapsed = { newValue ->
        hasUserControlledCollapsedState.value = true
        isBodyCollapsed.value = newValue
      },
      headerContent = {
        if (toolHandler.description.isNotBlank()) {
          Text(
              text = toolHandler.description + " " + toolHandler.commandName,
              style = JewelTheme.typography.medium,
          )
        } else {
          Text(text = toolHandler.commandName, style = JewelTheme.typography.medium)
        }
      },
      collapsedBodyContent = {
        // Show progress while the command runs, otherwise the status message.
        val status = currentStatus.value
        if (status == Status.Active || status == Status.Waiting) {
          ToolCallProgressIndicator(
              message = "Running command",
              emphasized = true,
              modifier = Modifier.height(18.dp),
          )
        } else {
          statusMessage.value?.let { ToolCallSummary(it) }
        }
      },
      openBodyContent = {
        SelectionContainer {
          Terminal(
              terminalState = terminalState,
              settings = DefaultTerminalSettings,
              modifier =
                  Modifier.fillMaxWidth()
                      .onSizeChanged { (width, height) ->
                        terminalState.onResized(width, height, TerminalSize.DP)
                      },
          )
        }
      },
  )

  val localApprovalStatus = approvalStatus
  if (localApprovalStatus == null ||
      localApprovalStatus == UserApprovalProvider.ApprovalStatus.ManuallyApproved ||
      localApprovalStatus == UserApprovalProvider.ApprovalStatus.AutoApproved
  ) {
    return
  }

  if (localApprovalStatus == UserApprovalProvider.ApprovalStatus.Rejected) {
    // Show that the user rejected the command.
    ToolIconAndTitle(
        icon = KeyedIcon(AgentCoreIconsCompose.ToolCalls.generic),
        title = "User rejected running command",
        isFullWidth = true,
        modifier = modifier,
        animateEntry = true,
    )

    return
  }

  if (localApprovalStatus is UserApprovalProvider.ApprovalStatus.AskForPermission) {
    // Without missing permissions, approve directly.
    if (localApprovalStatus.missingPermissions == null) {
      // Apply user approval.
      onApproval(toolHandler)
    } else {
      PermissionApprovalPanel(
          status = localApprovalStatus,
          onClick = { decision -> onApprovalForPermissionDecision(toolHandler, decision) },
      )
    }
  }
}
