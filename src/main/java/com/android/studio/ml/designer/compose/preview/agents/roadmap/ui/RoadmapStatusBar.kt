/*
 * Draws the collapsed roadmap from a RoadmapUiState as one clickable column. Its first row holds
 * the status indicator, the one-line title and the step counter, and a progress bar runs beneath
 * that row. One colour is derived from currentStatus and passed to both the indicator and the
 * progress bar, so the two always match. A click anywhere on the column calls onToggle and changes
 * nothing here.
 */
package com.android.studio.ml.designer.compose.preview.agents.roadmap.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.android.studio.ml.designer.compose.preview.agents.roadmap.ui.components.RoadmapDesignTokens
import com.android.studio.ml.designer.compose.preview.agents.roadmap.ui.components.RoadmapProgressBar
import com.android.studio.ml.designer.compose.preview.agents.roadmap.ui.components.RoadmapStatusIndicator
import com.android.studio.ml.designer.compose.preview.agents.roadmap.ui.components.RoadmapText
import com.android.studio.ml.designer.compose.preview.agents.roadmap.ui.components.RoadmapTextStyle
import com.android.studio.ml.designer.compose.preview.agents.roadmap.ui.components.handClickable
import com.android.studio.ml.designer.compose.preview.agents.roadmap.ui.viewmodel.RoadmapUiState
import org.jetbrains.jewel.foundation.theme.JewelTheme

/**
 * The collapsed roadmap: one clickable bar with the overall status, the roadmap's name, the step
 * counter and the progress. A click calls [onToggle].
 */
@Composable
internal fun RoadmapStatusBar(
  uiState: RoadmapUiState,
  onToggle: () -> Unit,
  modifier: Modifier = Modifier,
) {
  // Computed once so that the indicator and the filled part of the progress bar share the same
  // tint.
  val statusColor = RoadmapDesignTokens.Colors.taskStatusTint(uiState.currentStatus)
  // Modifiers apply in order: the background and the click handler come before the padding, so
  // both cover the padded edges as well as the inner content.
  Column(
    modifier
      .fillMaxWidth()
      .background(JewelTheme.globalColors.toolwindowBackground)
      .handClickable(onToggle)
      .padding(horizontal = 12.dp, vertical = 6.dp)
  ) {
    Row(
      modifier = Modifier.fillMaxWidth(),
      horizontalArrangement = Arrangement.spacedBy(RoadmapDesignTokens.Dimensions.spacing),
      verticalAlignment = Alignment.CenterVertically,
    ) {
      RoadmapStatusIndicator(status = uiState.currentStatus, color = statusColor)
      // The weight lets the title take only the space left between the indicator and the counter.
      // Long names are cut with an ellipsis on one line, so they never push the counter out of the
      // row.
      RoadmapText(
        text = uiState.title,
        style = RoadmapTextStyle.Subtitle,
        modifier = Modifier.weight(1f),
        maxLines = 1,
        overflow = TextOverflow.Ellipsis,
      )
      StepCounter(uiState.currentStepNumber, uiState.totalSteps)
    }
    // The progress value is passed through as it is; RoadmapProgressBar clamps it to 0..1.
    RoadmapProgressBar(
      progress = uiState.overallProgress,
      completionColor = statusColor,
      modifier = Modifier.padding(top = 4.dp),
    )
  }
}
