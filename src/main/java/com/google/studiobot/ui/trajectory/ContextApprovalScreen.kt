/*
 * Renders a centered prompt with a bold title, a message and one allow button. The button sends
 * TrajectoryEvent.ContextSharingApproved through onEvent. The screen keeps no state of its own, so
 * what follows approval depends entirely on the handler of that event.
 */
package com.google.studiobot.ui.trajectory

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.google.studiobot.ui.TrajectoryEvent
import com.google.studiobot.ui.TrajectoryUiState
import com.google.studiobot.ui.V2Bundle
import org.jetbrains.jewel.ui.component.DefaultButton
import org.jetbrains.jewel.ui.component.Text

/** Asks the user to let the assistant read the project before the chat starts. */
@Suppress("UNUSED_PARAMETER")
@Composable
internal fun ContextApprovalScreen(
  state: TrajectoryUiState.ContextApproval,
  onEvent: (TrajectoryEvent) -> Unit,
  modifier: Modifier = Modifier,
) {
  // spacedBy with CenterVertically both keeps the three children 12dp apart and centers the group
  // vertically in the screen.
  Column(
    modifier.fillMaxSize().padding(24.dp).testTag("trajectory.contextApproval"),
    verticalArrangement = Arrangement.spacedBy(12.dp, Alignment.CenterVertically),
    horizontalAlignment = Alignment.CenterHorizontally,
  ) {
    Text(
      V2Bundle.message("sml.studiobot.v2.trajectory.contextApproval.title"),
      fontWeight = FontWeight.Bold,
    )
    // The message is capped at 400dp and centered, so long text wraps into a narrow block on wide
    // panels.
    Text(
      V2Bundle.message("sml.studiobot.v2.trajectory.contextApproval.message"),
      Modifier.widthIn(max = 400.dp),
      textAlign = TextAlign.Center,
    )
    // Only an allow action is offered here; its test tag lets tests press it.
    DefaultButton(
      onClick = { onEvent(TrajectoryEvent.ContextSharingApproved) },
      modifier = Modifier.testTag("trajectory.contextApproval.allow"),
    ) {
      Text(V2Bundle.message("sml.studiobot.v2.trajectory.contextApproval.allow"))
    }
  }
}
