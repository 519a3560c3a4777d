/*
 * Renders the summary header of a roadmap run: a column that reports overall progress to
 * accessibility services and then picks a compact or an extended layout based on the display mode.
 * The progress value is animated once at the top and passed to whichever layout is chosen, so both
 * share one animation. Both layouts tint their progress bar with the same status colour and end
 * with the same elapsed-time line. That line reads the clock through the supplied provider
 * whenever it recomposes. The extended layout also shows a status indicator with its label, plus a
 * step counter that hides itself when there are no steps.
 */
package com.android.studio.ml.designer.compose.preview.agents.roadmap.ui

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.semantics.progressBarRangeInfo
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.intl.Locale
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.android.studio.ml.StudioGeminiBundle
import com.android.studio.ml.designer.compose.preview.agents.roadmap.ui.components.RoadmapDesignTokens
import com.android.studio.ml.designer.compose.preview.agents.roadmap.ui.components.RoadmapDisplayMode
import com.android.studio.ml.designer.compose.preview.agents.roadmap.ui.components.RoadmapProgressBar
import com.android.studio.ml.designer.compose.preview.agents.roadmap.ui.components.RoadmapText
import com.android.studio.ml.designer.compose.preview.agents.roadmap.ui.components.RoadmapTextStyle
import com.android.studio.ml.designer.compose.preview.agents.roadmap.ui.components.formatDuration
import com.android.studio.ml.designer.compose.preview.agents.roadmap.ui.components.RoadmapStatusIndicator
import com.android.studio.ml.designer.compose.preview.agents.roadmap.ui.viewmodel.RoadmapUiState
import com.android.studio.ml.designer.compose.preview.agents.roadmap.ui.viewmodel.getActiveDuration
import com.android.studio.ml.designer.compose.preview.agents.roadmap.ui.viewmodel.getLabel
import kotlin.time.DurationUnit
import kotlin.time.toDuration

/**
 * Displays the high-level summary of a roadmap execution.
 *
 * It shows the title of the plan, the overall progress and the total elapsed time.
 *
 * @param uiState The full state object containing current progress and status.
 * @param currentTimeProvider Supplies the current time in milliseconds (useful for previews/tests).
 * @param displayMode [RoadmapDisplayMode.COMPACT] for a minimal layout, any other mode for a taller
 *   multi-row layout with status labels and step counters.
 * @param modifier Optional modifier for layout.
 */
@Composable
internal fun RoadmapSummaryHeader(
  uiState: RoadmapUiState,
  currentTimeProvider: () -> Long,
  displayMode: RoadmapDisplayMode,
  modifier: Modifier = Modifier,
) {
  // 1. Animate Progress
  // Smoothly transitions the progress bar.
  val animatedProgress by animateFloatAsState(
    targetValue = uiState.overallProgress,
    label = "RoadmapProgress"
  )

  // 2. Main Container
  Column(
      modifier = Modifier
          .fillMaxWidth()
          .padding(vertical = 12.dp)
          .semantics {
            // Semantics use the raw target progress scaled to a percentage, not the animated
            // value, so accessibility reports the final value at once; for example, an
            // overallProgress of 0.42 is reported as 42 within 0..100. The caller's modifier is
            // chained after this internal padding and semantics.
            progressBarRangeInfo = ProgressBarRangeInfo(uiState.overallProgress * 100, 0f..100f)
          }
          .then(modifier),
      verticalArrangement = Arrangement.Top,
      horizontalAlignment = Alignment.Start
  ) {
    // Only COMPACT selects the minimal layout; every other display mode falls through to the
    // extended layout.
    if (displayMode == RoadmapDisplayMode.COMPACT) {
      CompactCardContent(uiState, currentTimeProvider, animatedProgress)
    } else {
      ExtendedCardContent(uiState, currentTimeProvider, animatedProgress)
    }
  }
}

/**
 * Extended display mode: taller layout with 3 rows.
 * Row 1: Status dot + localized label (left), total elapsed time (right)
 * Row 2: Full-width progress bar (step-color-aware)
 * Row 3: Title (left), step counter (right)
 */
@Composable
private fun ExtendedCardContent(
  uiState: RoadmapUiState,
  currentTimeProvider: () -> Long,
  animatedProgress: Float,
) {
  // The tint is computed once from the current status and shared by the indicator, the label and
  // the progress bar, so all three always match.
  val statusColor = RoadmapDesignTokens.Colors.taskStatusTint(uiState.currentStatus)

  // Row 1: Status Dot + Status Label (left), Total Elapsed Time (right)
  Row(
    modifier = Modifier.fillMaxWidth(),
    horizontalArrangement = Arrangement.SpaceBetween,
    verticalAlignment = Alignment.CenterVertically
  ) {
    // The indicator and label are grouped in an inner row with a 6.dp gap, so the outer
    // SpaceBetween pushes only the elapsed time to the right edge.
    Row(
      horizontalArrangement = Arrangement.spacedBy(6.dp),
      verticalAlignment = Alignment.CenterVertically
    ) {
      RoadmapStatusIndicator(status = uiState.currentStatus, color = statusColor)
      RoadmapText(
        text = uiState.currentStatus.getLabel(),
        style = RoadmapTextStyle.StepStatus,
        color = statusColor
      )
    }
    // The elapsed time shown is the provider's time at the moment this composable recomposes.
    TotalElapsedTime(uiState, currentTimeProvider)
  }

  // Token spacing separates each of the three rows.
  Spacer(Modifier.height(RoadmapDesignTokens.Dimensions.spacing))

  // Row 2: Full-width Progress Bar
  RoadmapProgressBar(
    progress = animatedProgress,
    completionColor = statusColor
  )

  Spacer(Modifier.height(RoadmapDesignTokens.Dimensions.spacing))

  // Row 3: Title (left), Step Counter (right)
  Row(
    modifier = Modifier.fillMaxWidth(),
    horizontalArrangement = Arrangement.SpaceBetween,
    verticalAlignment = Alignment.CenterVertically
  ) {
    // weight(1f, fill = false) lets a long title shrink and ellipsize to leave room for the step
    // counter, while a short title keeps only its natural width.
    RoadmapText(
      text = uiState.title,
      style = RoadmapTextStyle.Subtitle,
      modifier = Modifier.weight(1f, fill = false),
      maxLines = 1,
      overflow = TextOverflow.Ellipsis
    )
    // When totalSteps is 0 the counter emits nothing, so this row then holds only the title.
    StepCounter(uiState.currentStepNumber, uiState.totalSteps)
  }
}

/**
 * Compact display mode: title, progress bar and total elapsed time stacked vertically.
 */
@Composable
private fun CompactCardContent(
  uiState: RoadmapUiState,
  currentTimeProvider: () -> Long,
  animatedProgress: Float,
) {
  val statusColor = RoadmapDesignTokens.Colors.taskStatusTint(uiState.currentStatus)

  // Title
  RoadmapText(
    text = uiState.title,
    style = RoadmapTextStyle.Title,
    maxLines = 1,
    overflow = TextOverflow.Ellipsis,
    modifier = Modifier.fillMaxWidth()
  )

  Spacer(Modifier.height(RoadmapDesignTokens.Dimensions.spacing))

  // The compact bar uses the same status tint as the extended layout.
  RoadmapProgressBar(progress = animatedProgress, completionColor = statusColor)
  // A fixed 4.dp gap is used here instead of the token spacing.
  Spacer(Modifier.height(4.dp))
  TotalElapsedTime(uiState, currentTimeProvider)
}

/**
 * Displays the total elapsed time for the plan.
 * Reused by both [CompactCardContent] and [ExtendedCardContent].
 */
@Composable
private fun TotalElapsedTime(
  uiState: RoadmapUiState,
  currentTimeProvider: () -> Long,
) {
  val platformLocale = Locale.current.platformLocale
  // getActiveDuration receives the whole state and the current time in milliseconds, and its
  // result is treated as milliseconds below.
  val totalElapsedTime =
    getActiveDuration(uiState, currentTimeProvider())
  // Example: a result of 65000 becomes a 65-second Duration, which formatDuration then turns into
  // display text.
  val elapsedTimeText = formatDuration(totalElapsedTime.toDuration(DurationUnit.MILLISECONDS))

  // The bundle text is lowercased with the current platform locale, so locale-specific casing
  // rules apply. It is appended after the formatted duration, separated by a space.
  val elapsedLabel =
    StudioGeminiBundle.message("designer.ml.roadmap.sidebar.elapsed")
      .lowercase(platformLocale)

  // Monospace keeps every digit the same width, so the text does not shift horizontally as the
  // time changes.
  RoadmapText(
    text = "$elapsedTimeText $elapsedLabel",
    style = RoadmapTextStyle.StepDescription,
    useTabularNumbers = true,
  )
}

/**
 * Displays the current step counter.
 * Hidden when [totalSteps] is 0.
 *
 * @param currentStepNumber The number of the current step.
 * @param totalSteps Total number of steps in the roadmap.
 * @param modifier Optional layout modifier.
 */
@Composable
fun StepCounter(
  currentStepNumber: Int,
  totalSteps: Int,
  modifier: Modifier = Modifier
) {
  // This early return is the only guard; any non-zero total, including one smaller than
  // currentStepNumber, is still rendered.
  if (totalSteps == 0) return
  // The bundle message receives currentStepNumber and totalSteps as format arguments in that
  // order. Monospace keeps the counter's width steady as the numbers change.
  RoadmapText(
    text = StudioGeminiBundle.message(
      "designer.ml.roadmap.sidebar.step.count",
      currentStepNumber,
      totalSteps
    ),
    style = RoadmapTextStyle.StepStatus,
    useTabularNumbers = true,
    modifier = modifier,
  )
}
