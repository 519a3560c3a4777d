package com.android.studio.ml.bot.agents.tools.execute.v1

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.selection.DisableSelection
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.android.studio.ml.bot.ui.compose.timeline.querybox.TooltipContainer
import com.google.aiplugin.agents.ToolStateWithApproval
import com.google.aiplugin.agents.tools.execute.ExitCodeInfo
import com.google.aiplugin.agents.tools.execute.v1.Status
import java.time.Duration
import org.jetbrains.jewel.markdown.Markdown

/**
 * Displays the rationale behind a shell command's approval state in a markdown format.
 *
 * @param approvalRationale The reasoning behind the command's approval state.
 */
@Composable
private fun ShellCommandBottomBarRationale(approvalRationale: String) {
  // The fixed 300dp width makes long rationales wrap rather than stretch the tooltip.
  Column(modifier = Modifier.padding(8.dp).width(300.dp)) {
    Markdown(approvalRationale)
  }
}

/**
 * Displays the [ShellCommandBottomBarRationale] within a tooltip container.
 */
@Composable
private fun ShellCommandBottomBarTooltip(approvalRationale: String) {
  TooltipContainer {
    ShellCommandBottomBarRationale(approvalRationale)
  }
}

/**
 * Disables selection for the tooltip.
 */
@Composable
private fun ShellCommandBottomBarSelection(approvalRationale: String) {
  // Wrapping in DisableSelection keeps the tooltip text out of any enclosing selection container,
  // so it cannot be selected or copied along with the surrounding text.
  DisableSelection { ShellCommandBottomBarTooltip(approvalRationale) }
}

// --- Pure Helper Functions ---

private fun readExpanded(expandedState: MutableState<Boolean>): Boolean = expandedState.value

/**
 * Writing the value triggers recomposition of every composable that read it.
 */
private fun writeExpanded(expandedState: MutableState<Boolean>, value: Boolean) {
  expandedState.value = value
}

/**
 * Reading .value during composition subscribes the caller, so it recomposes when the value
 * changes.
 */
private fun readStatus(statusState: State<Status>): Status = statusState.value

private fun readHandlerState(handlerState: State<ToolStateWithApproval>): ToolStateWithApproval =
  handlerState.value

private fun readExitCode(exitCodeState: State<String>): String = exitCodeState.value

private fun readExitCodeInfo(exitCodeInfoState: State<ExitCodeInfo>): ExitCodeInfo =
  exitCodeInfoState.value

private fun readElapsedTime(elapsedTimeState: MutableState<Duration>): Duration =
  elapsedTimeState.value

private fun writeElapsedTime(elapsedTimeState: MutableState<Duration>, duration: Duration) {
  elapsedTimeState.value = duration
}
