/*
 * Renders a roadmap's phases as a scrolling vertical timeline in Compose. RoadmapTimeline converts
 * layout tokens to pixels, draws one continuous line with a dot at each end behind every phase,
 * and then lays out each phase's optional header followed by its steps. Each step becomes a row
 * with a colour-animated status indicator, a title, a status label with elapsed time, a
 * description that is hidden in compact mode, and a link that opens the step's artifact file once
 * the step is finished. currentTimeProvider is called only while a duration composes, so the shown
 * elapsed time changes only when that row recomposes.
 */
package com.android.studio.ml.designer.compose.preview.agents.roadmap.ui

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.animateContentSize
import androidx.compose.animation.core.tween
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import com.android.studio.ml.StudioGeminiBundle
import com.android.studio.ml.designer.compose.preview.agents.roadmap.domain.Roadmap
import com.android.studio.ml.designer.compose.preview.agents.roadmap.ui.components.ExpandableText
import com.android.studio.ml.designer.compose.preview.agents.roadmap.ui.components.RoadmapDesignTokens
import com.android.studio.ml.designer.compose.preview.agents.roadmap.ui.components.RoadmapDisplayMode
import com.android.studio.ml.designer.compose.preview.agents.roadmap.ui.components.RoadmapStatusIndicator
import com.android.studio.ml.designer.compose.preview.agents.roadmap.ui.components.RoadmapText
import com.android.studio.ml.designer.compose.preview.agents.roadmap.ui.components.RoadmapTextStyle
import com.android.studio.ml.designer.compose.preview.agents.roadmap.ui.components.formatDuration
import com.android.studio.ml.designer.compose.preview.agents.roadmap.ui.components.handClickable
import com.android.studio.ml.designer.compose.preview.agents.roadmap.ui.components.openFileInEditor
import com.android.studio.ml.designer.compose.preview.agents.roadmap.ui.viewmodel.RoadmapUiState
import com.android.studio.ml.designer.compose.preview.agents.roadmap.ui.viewmodel.getActiveDuration
import com.android.studio.ml.designer.compose.preview.agents.roadmap.ui.viewmodel.label
import com.intellij.openapi.project.Project
import icons.StudioIconsCompose
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import org.jetbrains.jewel.foundation.theme.JewelTheme
import org.jetbrains.jewel.ui.component.Icon

@Composable
internal fun RoadmapTimeline(
  uiState: RoadmapUiState,
  currentTimeProvider: () -> Long,
  project: Project,
  displayMode: RoadmapDisplayMode,
) {
  val lineColor = JewelTheme.globalColors.borders.normal

  val density = LocalDensity.current
  // These pixel values are remembered against density, so they are converted again only when
  // density changes, and the drawBehind lambda below works with plain floats.
  val centerXPx = remember(density) { with(density) { RoadmapTimelineTokens.Step.centerX.toPx() } }
  val topStartPx = remember(density) { with(density) { RoadmapTimelineTokens.Line.startOffset.toPx() } }
  val strokeWidthPx = remember(density) { with(density) { RoadmapTimelineTokens.Line.thickness.toPx() } }
  val circleRadiusPx = remember(density) { with(density) { RoadmapTimelineTokens.Line.circleRadius.toPx() } }
  val bottomPaddingPx = remember(density) { with(density) { RoadmapTimelineTokens.Line.bottomOffset.toPx() } }

  // Padding is applied outside the scroll, so the scrolled content stays inset. animateContentSize
  // smooths the height change when steps, descriptions or artifact links appear or vanish.
  Column(
    modifier =
      Modifier.padding(
          horizontal = 18.dp,
          vertical = 12.dp,
        )
        .verticalScroll(rememberScrollState())
        .animateContentSize(),
    verticalArrangement = Arrangement.Top,
    horizontalAlignment = Alignment.Start,
  ) {
    Box(
      modifier =
        Modifier.fillMaxWidth().drawBehind {
          // Vertical timeline line behind the steps, with a dot at each end.
          val endY = size.height - bottomPaddingPx

          // endY is the box height minus the bottom offset. If the box is too short for the line
          // to reach past its start, nothing is drawn at all. For example, with a height of 20px,
          // a bottom offset of 10px and a start of 12px, endY is 10, which is not above 12, so
          // both the line and its dots are skipped.
          if (endY > topStartPx) {
            drawLine(
              color = lineColor,
              start = Offset(x = centerXPx, y = topStartPx),
              end = Offset(x = centerXPx, y = endY),
              strokeWidth = strokeWidthPx,
            )
            // Both dots share the line's x position and colour, so they cap the line exactly at
            // its two ends.
            drawCircle(color = lineColor, radius = circleRadiusPx, center = Offset(x = centerXPx, y = topStartPx))
            drawCircle(color = lineColor, radius = circleRadiusPx, center = Offset(x = centerXPx, y = endY))
          }
        },
      contentAlignment = Alignment.TopStart,
    ) {
      Column {
        // A phase with an empty name gets no header, but its steps are still listed. The spacer
        // after each phase, including the last one, adds to the box height that the line drawing
        // uses.
        uiState.phases.forEach { phase ->
          if (phase.name.isNotEmpty()) {
            PhaseHeader(title = phase.name)
          }

          Column(
            verticalArrangement = Arrangement.spacedBy(RoadmapTimelineTokens.Step.spacing),
            horizontalAlignment = Alignment.Start,
          ) {
            phase.steps.forEach { step -> StepRow(step, currentTimeProvider, project, displayMode = displayMode) }
          }

          Spacer(modifier = Modifier.height(RoadmapDesignTokens.Dimensions.spacing))
        }
      }
    }
  }
}

@Composable
private fun StepRow(
  step: RoadmapUiState.StepUiState,
  currentTimeProvider: () -> Long,
  project: Project,
  displayMode: RoadmapDisplayMode,
) {
  // Keying on step.id ties each row's remembered state, such as the colour animation and the
  // artifact visibility animation, to the step itself rather than to its position. Without it,
  // inserting or reordering steps would carry that state over to a different step.
  key(step.id) {
    StepItemRow(
      step = step,
      currentTimeProvider = currentTimeProvider,
      project = project,
      displayMode = displayMode,
    )
  }
}

@Composable
private fun PhaseHeader(title: String) {
  RoadmapText(
    text = title,
    style = RoadmapTextStyle.PhaseHeader,
    modifier = Modifier.padding(start = 36.dp, top = 24.dp, end = 24.dp, bottom = 8.dp),
  )
}

/**
 * displayMode is nullable and defaults to EXTENDED. Only COMPACT hides the description, so a null
 * value behaves like the extended mode.
 */
@Composable
internal fun StepItemRow(
  step: RoadmapUiState.StepUiState,
  currentTimeProvider: () -> Long,
  project: Project,
  displayMode: RoadmapDisplayMode? = RoadmapDisplayMode.EXTENDED,
) {
  val status = step.status
  val targetTint = RoadmapDesignTokens.Colors.taskStatusTint(status)
  // The tint moves to its new status colour over 500 ms. The same animated value colours both the
  // indicator and the status label, so the two change together.
  val animatedTint by animateColorAsState(targetValue = targetTint, animationSpec = tween(durationMillis = 500))

  Row(
    modifier = Modifier.padding(vertical = 4.dp),
    horizontalArrangement = Arrangement.spacedBy(12.dp),
    verticalAlignment = Alignment.Top,
  ) {
    Box(modifier = Modifier.size(RoadmapTimelineTokens.Step.iconContainerSize), contentAlignment = Alignment.Center) {
      RoadmapStatusIndicator(status = status, color = animatedTint)
    }

    Column {
      StepTitle(title = step.name, status = status)
      StepStatus(step = step, currentTimeProvider = currentTimeProvider, animatedTint = animatedTint)

      // The description is skipped when the message is null or blank, even outside compact mode.
      if (displayMode != RoadmapDisplayMode.COMPACT) {
        val description = step.message
        if (!description.isNullOrBlank()) {
          ExpandableText(
            text = description,
            style = RoadmapTextStyle.StepDescription,
            modifier = Modifier.padding(top = 4.dp),
          )
        }
      }

      val artifactPath = step.artifactPath
      // The link is composed only for a non-blank path. Its visibility follows status.isFinished,
      // so it fades and expands in when the step finishes, and it collapses again if the status
      // returns to an unfinished value.
      if (!artifactPath.isNullOrBlank()) {
        AnimatedVisibility(
          visible = status.isFinished,
          enter = fadeIn() + expandVertically(),
          exit = fadeOut() + shrinkVertically(),
        ) {
          ArtifactLink(path = artifactPath, project = project)
        }
      }
    }
  }
}

/**
 * The box has the same minimum height as the icon container, so a one-line title is centred
 * vertically against the status indicator beside it.
 */
@Composable private fun StepTitle(title: String, status: Roadmap.RoadmapStep.StepStatus) {

  Box(
    modifier = Modifier.heightIn(min = RoadmapTimelineTokens.Step.iconContainerSize),
    contentAlignment = Alignment.CenterStart,
  ) {
    // Only PENDING steps are dimmed. A null colour leaves RoadmapText to use the colour of its
    // style.
    val textColor =
      if (status == Roadmap.RoadmapStep.StepStatus.PENDING) JewelTheme.globalColors.text.disabled else null
    RoadmapText(text = title, style = RoadmapTextStyle.StepTitle, color = textColor)
  }
}

@Composable
private fun StepStatus(
  step: RoadmapUiState.StepUiState,
  currentTimeProvider: () -> Long,
  animatedTint: Color,
) {
  Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
    RoadmapText(
      text = step.status.label,
      style = RoadmapTextStyle.StepStatus,
      color = animatedTint
    )
    StepDuration(step = step, currentTimeProvider = currentTimeProvider)
  }
}

@Composable
private fun StepDuration(step: RoadmapUiState.StepUiState, currentTimeProvider: () -> Long) {
  // When getActiveDuration returns null, this composable returns early and renders nothing, so the
  // status label appears alone. Otherwise the value is treated as milliseconds, formatted and
  // wrapped in parentheses after the label.
  val duration = getActiveDuration(step = step, currentTimeMs = currentTimeProvider()) ?: return
  val durationText = formatDuration(duration.toDuration(DurationUnit.MILLISECONDS))
  val text = "($durationText)"
  RoadmapText(
    text = text,
    style = RoadmapTextStyle.StepStatus,
    color = JewelTheme.globalColors.text.info,
    modifier = Modifier.padding(start = RoadmapDesignTokens.Dimensions.spacing / 2),
  )
}

@Composable
private fun ArtifactLink(path: String, project: Project) {
  // The scope is bound to this link's place in composition. Any coroutine launched in it by
  // openFileInEditor is cancelled when the link leaves composition, for example when the step
  // stops being finished.
  val scope = rememberCoroutineScope()
  Row(
    modifier =
      Modifier.padding(top = RoadmapDesignTokens.Dimensions.spacing)
        .handClickable { openFileInEditor(path, project, scope) },
    horizontalArrangement = Arrangement.Start,
    verticalAlignment = Alignment.CenterVertically,
  ) {
    // The icon has no content description because the text label beside it already names the
    // action.
    Icon(
      key = StudioIconsCompose.Common.search,
      contentDescription = null,
      modifier = Modifier.size(RoadmapDesignTokens.Dimensions.iconSize),
      tint = RoadmapDesignTokens.Colors.link,
    )
    Spacer(Modifier.width(4.dp))
    RoadmapText(
      text = StudioGeminiBundle.message("designer.ml.roadmap.sidebar.view.result"),
      style = RoadmapTextStyle.Link,
    )
  }
}
