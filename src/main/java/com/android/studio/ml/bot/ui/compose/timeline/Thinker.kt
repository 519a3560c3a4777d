/*
 * Shows a status row above the query box while a query runs: a spinner, the agent's status text,
 * and a Stop link. The caller owns whether the text is folded to one line. A click on the text
 * asks it to flip isPlanExpanded through onPlanExpandedChange, and the row picks up the new value
 * when recomposed. The link calls onCancelPlan, which is passed in separately from the cancel
 * callback held by the running state.
 */
package com.android.studio.ml.bot.ui.compose.timeline

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.android.studio.ml.SmlBundle
import com.android.studio.ml.bot.ui.compose.StudioBotComposeUi
import org.jetbrains.jewel.ui.component.CircularProgressIndicator
import org.jetbrains.jewel.ui.component.Link
import org.jetbrains.jewel.ui.component.Text

/**
 * What the running query is busy with, over the query box: the agent's status (folded to one line
 * unless [isPlanExpanded]; a click toggles it through [onPlanExpandedChange]) and a link stopping
 * the query ([onCancelPlan]). Nothing shows while no query runs.
 */
@Composable
fun Thinker(
  queryState: CancellableQueryState,
  isPlanExpanded: Boolean,
  onPlanExpandedChange: (Boolean) -> Unit,
  onCancelPlan: () -> Unit,
  modifier: Modifier = Modifier,
) {
  // Returning early composes nothing while idle. After this check, queryState is smart-cast to
  // Running, so its status can be read below.
  if (queryState !is CancellableQueryState.Running) return
  val style = StudioBotComposeUi.Timeline.Thinker
  Row(
    modifier
      .fillMaxWidth()
      .background(style.background, RoundedCornerShape(style.cornerRadius))
      .padding(style.innerPadding)
      .testTag("chat.timeline.content.thinker"),
    horizontalArrangement = Arrangement.spacedBy(8.dp),
    verticalAlignment = Alignment.CenterVertically,
  ) {
    CircularProgressIndicator()
    // A null status falls back to the thinking message. Folded, one line with an ellipsis cuts a
    // long status; expanded, Int.MAX_VALUE lifts the limit. The weight pushes the Stop link to the
    // row's end.
    Text(
      queryState.status ?: SmlBundle.message("sml.studiobot.timeline.agent.thinking"),
      Modifier.weight(1f).clickable { onPlanExpandedChange(!isPlanExpanded) },
      maxLines = if (isPlanExpanded) Int.MAX_VALUE else 1,
      overflow = TextOverflow.Ellipsis,
    )
    Link(SmlBundle.message("sml.studiobot.timeline.query.stopQuery"), onCancelPlan)
  }
}
