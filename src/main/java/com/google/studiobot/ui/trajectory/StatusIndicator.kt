/*
 * Shows a conversation's status as a small indicator: a progress spinner while RUNNING, an 8 dp
 * circle in the warning color while WAITING_FOR_USER, and nothing for any other status. The test
 * tags let UI tests tell the two drawn states apart.
 */
package com.google.studiobot.ui.trajectory

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.android.studio.ml.bot.ui.compose.StudioBotComposeUi
import com.google.studiobot.agentsdk.conversations.ConversationStatus
import com.google.studiobot.ui.components.BotCircularProgressIndicator

/** A spinner for a running conversation, a warning dot for one waiting for the user. */
@Composable
internal fun StatusIndicator(status: ConversationStatus, modifier: Modifier = Modifier) {
  // The else branch emits nothing, so callers get no placeholder for other statuses.
  when (status) {
    ConversationStatus.RUNNING ->
      BotCircularProgressIndicator(modifier.testTag("trajectory.status.running"))
    // The dot's size is fixed here at 8 dp and is applied after the caller's modifier.
    ConversationStatus.WAITING_FOR_USER ->
      Box(
        modifier
          .size(8.dp)
          .background(StudioBotComposeUi.Status.warning, CircleShape)
          .testTag("trajectory.status.waitingForUser")
      )
    else -> Unit
  }
}
