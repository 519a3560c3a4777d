/*
 * Renders the remaining context as a whole percentage with the count of summarized conversations,
 * followed by a compress link that calls onCompress directly.
 */
package com.google.studiobot.ui.trajectory

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.google.studiobot.ui.ContextUsageUiState
import com.google.studiobot.ui.V2Bundle
import org.jetbrains.jewel.foundation.theme.JewelTheme
import org.jetbrains.jewel.ui.component.Link
import org.jetbrains.jewel.ui.component.Text

/**
 * How much of the model's context is left, with a link that compresses the conversation; nothing
 * shows while the usage is unknown.
 */
@Composable
internal fun ContextUsageDisplayContainer(state: ContextUsageUiState, onCompress: () -> Unit) {
  val remaining = state.contextRemaining ?: return
  Row(Modifier.testTag("trajectory.contextUsage"), verticalAlignment = Alignment.CenterVertically) {
    // The fraction is multiplied by 100 and truncated by toInt, e.g. 0.456 gives 45, not 46.
    Text(
      V2Bundle.message(
        "sml.studiobot.v2.trajectory.contextUsage.remaining",
        (remaining * 100).toInt(),
        state.conversationSummarizedCount,
      ),
      color = JewelTheme.globalColors.text.info,
    )
    Spacer(Modifier.width(8.dp))
    // The link sends no TrajectoryEvent; what compressing does is up to the caller's onCompress.
    Link(
      V2Bundle.message("sml.studiobot.v2.trajectory.contextUsage.compress"),
      onClick = onCompress,
    )
  }
}
