package com.android.studio.ml.bot.agents.tools.execute.v1

import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.google.aiplugin.agents.ToolStateWithApproval
import com.google.aiplugin.agents.tools.execute.v1.RunShellStateProviderV1
import com.google.aiplugin.agents.tools.execute.v1.Status
import com.google.studiobot.agentsdk.permissions.PermissionDecision
import com.intellij.openapi.ide.CopyPasteManager
import com.jediterm.terminal.TtyConnector
import java.awt.datatransfer.StringSelection
import org.jetbrains.jewel.foundation.theme.JewelTheme
import org.jetbrains.jewel.ui.component.IconButton
import org.jetbrains.jewel.ui.theme.iconButtonStyle

@Composable
private fun CopyCommandAction(command: String, directory: String, terminalState: TerminalState) {
  IconButton(
    onClick = {
      val text = generateCopyText(command, directory, terminalState)
      CopyPasteManager.getInstance().setContents(StringSelection(text))
    },
    modifier = Modifier.size(24.dp),
    style = JewelTheme.iconButtonStyle,
    content = { CopyCommandIcon() },
  )
}

fun generateCopyText(command: String, directory: String, terminalState: TerminalState): String {
  return buildString {
    // Placeholder directories carry no useful location, so they are not written out.
    if (directory.isNotBlank() && directory != "(root)" && directory != "(unknown)") {
      append("# In $directory:\n")
    }
    append(command)
    append("\n\n")
    // Output is trimmed, but the blank line after the command is always written, so empty output
    // still ends in "\n\n". For example, "ls" run in "app" copies as "# In app:\nls\n\n" followed
    // by the trimmed output.
    append(terminalState.getAllText().trim())
  }
}

private fun DisposableEffectScope.connectTerminal(
  ttyConnector: State<TtyConnector?>,
  terminalState: TerminalState,
): DisposableEffectResult {
  // Connects only when a connector is present; a null value is skipped.
  ttyConnectorValue(ttyConnector)?.let { connector -> terminalState.connect(connector) }
  // Disposal does nothing, so leaving the composition does not disconnect the terminal.
  return onDispose {}
}

private fun onBodyCollapsedChange(
  hasUserControlledCollapsedState: MutableState<Boolean>,
  isBodyCollapsed: MutableState<Boolean>,
  collapsed: Boolean,
) {
  // Any toggle marks the collapsed state as user-controlled; nothing here ever sets the flag back
  // to false.
  setHasUserControlledCollapsedState(hasUserControlledCollapsedState, true)
  setIsBodyCollapsed(isBodyCollapsed, collapsed)
}

private fun onStatusMessage(statusMessage: MutableState<String>, message: String) {
  setStatusMessage(statusMessage, message)
}

private fun onPermissionDecision(
  toolHandler: RunShellStateProviderV1.Active,
  decision: PermissionDecision,
) {
  // Any decision other than Approved or Denied is ignored and leaves the handler unchanged.
  if (decision is PermissionDecision.Approved) {
    onApproval(toolHandler)
  } else if (decision is PermissionDecision.Denied) {
    onRejection(toolHandler)
  }
}

private fun currentStatusValue(currentStatus: State<Status>): Status = currentStatus.value

private fun handlerStateValue(handlerState: State<ToolStateWithApproval>): ToolStateWithApproval =
  handlerState.value

private fun statusMessageValue(statusMessage: MutableState<String>): String = statusMessage.value

private fun setStatusMessage(statusMessage: MutableState<String>, message: String) {
  statusMessage.value = message
}

private fun isBodyCollapsedValue(isBodyCollapsed: MutableState<Boolean>): Boolean =
  isBodyCollapsed.value

private fun setIsBodyCollapsed(isBodyCollapsed: MutableState<Boolean>, collapsed: Boolean) {
  isBodyCollapsed.value = collapsed
}

private fun hasUserControlledCollapsedStateValue(
  hasUserControlledCollapsedState: MutableState<Boolean>
): Boolean = hasUserControlledCollapsedState.value

private fun setHasUserControlledCollapsedState(
  hasUserControlledCollapsedState: MutableState<Boolean>,
  value: Boolean,
) {
  hasUserControlledCollapsedState.value = value
}

private fun ttyConnectorValue(ttyConnector: State<TtyConnector?>): TtyConnector? =
  ttyConnector.value

@Composable
private fun ActiveRunShellCommandTitle(toolHandler: RunShellStateProviderV1.Active) {
  ShellCommandTitle(toolHandler)
}
