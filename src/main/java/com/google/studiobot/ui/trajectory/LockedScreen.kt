/*
 * Renders a centered message and a retry button. The only action sends
 * TrajectoryEvent.RetryConversationLoad, and whether the lock has cleared is decided by whoever
 * handles that event.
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
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.google.studiobot.ui.TrajectoryEvent
import com.google.studiobot.ui.V2Bundle
import org.jetbrains.jewel.ui.component.OutlinedButton
import org.jetbrains.jewel.ui.component.Text

/** Shown while another IDE instance holds the conversations; the user can try again. */
@Composable
internal fun LockedScreen(onEvent: (TrajectoryEvent) -> Unit, modifier: Modifier = Modifier) {
  Column(
    modifier.fillMaxSize().padding(24.dp).testTag("trajectory.locked"),
    verticalArrangement = Arrangement.spacedBy(12.dp, Alignment.CenterVertically),
    horizontalAlignment = Alignment.CenterHorizontally,
  ) {
    Text(
      V2Bundle.message("sml.studiobot.v2.trajectory.locked.message"),
      Modifier.widthIn(max = 400.dp),
      textAlign = TextAlign.Center,
    )
    // The screen keeps no state, so each click sends another retry event, and the screen stays
    // until the caller shows something else.
    OutlinedButton(onClick = { onEvent(TrajectoryEvent.RetryConversationLoad) }) {
      Text(V2Bundle.message("sml.studiobot.v2.trajectory.locked.retry"))
    }
  }
}
