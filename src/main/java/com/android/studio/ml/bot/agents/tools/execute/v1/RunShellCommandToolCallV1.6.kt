package com.android.studio.ml.bot.agents.tools.execute.v1

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.requiredWidth
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.google.aiplugin.agents.tools.execute.v1.RunShellStateProviderV1
import com.google.aiplugin.agents.tools.execute.v1.Status
import org.jetbrains.jewel.foundation.theme.JewelTheme
import org.jetbrains.jewel.ui.component.CircularProgressIndicator
import org.jetbrains.jewel.ui.component.Icon
import org.jetbrains.jewel.ui.component.IconButton
import org.jetbrains.jewel.ui.component.Text
import org.jetbrains.jewel.ui.icons.AllIconsKeys
import org.jetbrains.jewel.ui.theme.iconButtonStyle
import org.jetbrains.jewel.ui.typography

// Action row of an active shell command: copy action, status message or progress, and a cancel button while waiting.
@Composable
private fun ActiveRunShellCommandToolCallV1Actions(
  toolHandler: RunShellStateProviderV1.Active,
  terminalState: TerminalState,
  statusMessageState: MutableState<String?>,
  currentStatusState: State<Status>,
) {
  // Reading through delegates makes this composable recompose when either state changes.
  val statusMessage by statusMessageState
  val currentStatus by currentStatusState

  Row(verticalAlignment = Alignment.CenterVertically) {
    CopyCommandAction(toolHandler.command, toolHandler.effectiveDirectory, terminalState)
    Spacer(Modifier.requiredWidth(4.dp))
    // Copy into a local so the compiler can smart-cast it to non-null; a delegated property cannot
    // be smart-cast.
    val currentStatusMessage = statusMessage
    if (currentStatusMessage != null) {
      Text(
        currentStatusMessage,
        modifier = Modifier.padding(end = 8.dp),
        style = JewelTheme.typography.medium
      )
    } else {
      // A status message takes the place of the spinner, so progress shows only while waiting with
      // no message set.
      if (currentStatus == Status.Waiting) {
        CircularProgressIndicator(Modifier.size(16.dp))
      }
    }
    // The cancel button depends only on the status, so it still shows next to a status message
    // while the command is waiting.
    if (currentStatus == Status.Waiting) {
      Spacer(Modifier.requiredWidth(8.dp))
      IconButton(
        onClick = { toolHandler.cancel() },
        style = JewelTheme.iconButtonStyle
      ) {
        Icon(AllIconsKeys.Actions.Suspend, contentDescription = null)
      }
    }
  }
}
