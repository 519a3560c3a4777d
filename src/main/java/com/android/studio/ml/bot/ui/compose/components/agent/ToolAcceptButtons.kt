/*
 * Shows the three choices for a pending tool call in one row: a primary Accept button, an outlined
 * Decline button and an auto-accept link. Each element takes its test tag from the given
 * AcceptVerbs, so tests can find each choice of a given chunk.
 */
package com.android.studio.ml.bot.ui.compose.components.agent

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.android.studio.ml.SmlBundle
import com.android.studio.ml.bot.ui.compose.LayoutTags
import org.jetbrains.jewel.ui.component.DefaultButton
import org.jetbrains.jewel.ui.component.Link
import org.jetbrains.jewel.ui.component.OutlinedButton
import org.jetbrains.jewel.ui.component.Text

/**
 * Accept and Decline buttons of a tool call waiting for the user, tagged by [acceptVerbs], and a
 * link that accepts this call and the later ones without asking ([onEnableAutoAccept]).
 */
@Composable
fun ToolAcceptButtons(
  onManualAccept: () -> Unit,
  onDecline: () -> Unit,
  acceptVerbs: LayoutTags.Timeline.Content.History.Message.ChunkWithIndex.ToolCall.AcceptVerbs,
  modifier: Modifier = Modifier,
  onEnableAutoAccept: () -> Unit,
) {
  // The caller's modifier goes on the row, which takes the root tag. Tags derive from the chunk
  // index: for chunk 2, Accept is
  // "Timeline.Content.History.Message.Chunk[2].ToolCall.acceptVerbs.accept".
  Row(
    modifier.testTag(acceptVerbs.root),
    horizontalArrangement = Arrangement.spacedBy(8.dp),
    verticalAlignment = Alignment.CenterVertically,
  ) {
    // DefaultButton gives Accept the primary look, set apart from the outlined Decline.
    DefaultButton(onManualAccept, Modifier.testTag(acceptVerbs.accept)) {
      Text(SmlBundle.message("sml.studiobot.timeline.agent.tool.accept"))
    }
    OutlinedButton(onDecline, Modifier.testTag(acceptVerbs.decline)) {
      Text(SmlBundle.message("sml.studiobot.timeline.agent.tool.decline"))
    }
    Link(
      SmlBundle.message("sml.studiobot.timeline.agent.tool.enableAutoAccept"),
      onEnableAutoAccept,
      Modifier.testTag(acceptVerbs.enableAutoAccept),
    )
  }
}
