/*
 * Renders the roadmap sidebar for a Compose tool window, or nothing when there is no active
 * roadmap with steps. RoadmapSidebar collects the view model's UI state and current-time flow,
 * filters out inactive or empty roadmaps, and hands the active UI state to RoadmapSidebarContent.
 * That content measures its own clamped width to choose compact or extended mode, then stacks a
 * title row with a collapse icon, a summary header, a divider and the timeline, passing the time
 * down as a provider lambda.
 */
package com.android.studio.ml.designer.compose.preview.agents.roadmap.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.android.studio.ml.StudioGeminiBundle
import com.android.studio.ml.designer.compose.preview.agents.roadmap.ui.components.RoadmapDesignTokens
import com.android.studio.ml.designer.compose.preview.agents.roadmap.ui.components.RoadmapDisplayMode
import com.android.studio.ml.designer.compose.preview.agents.roadmap.ui.components.RoadmapText
import com.android.studio.ml.designer.compose.preview.agents.roadmap.ui.components.RoadmapTextStyle
import com.android.studio.ml.designer.compose.preview.agents.roadmap.ui.components.handClickable
import com.android.studio.ml.designer.compose.preview.agents.roadmap.ui.viewmodel.RoadmapUiState
import com.android.studio.ml.designer.compose.preview.agents.roadmap.ui.viewmodel.RoadmapViewModel
import com.android.studio.ml.designer.compose.preview.agents.roadmap.ui.viewmodel.RoadmapViewState
import com.android.studio.ml.designer.compose.preview.agents.roadmap.ui.viewmodel.hasNoSteps
import com.intellij.openapi.project.Project
import icons.StudioIconsCompose
import org.jetbrains.jewel.foundation.theme.JewelTheme
import org.jetbrains.jewel.ui.Orientation
import org.jetbrains.jewel.ui.component.Divider
import org.jetbrains.jewel.ui.component.Icon

/**
 * Roadmap sidebar showing the agent's roadmap.
 *
 * Only provides the composable when the view state is active and the roadmap has steps.
 */
@Composable
internal fun RoadmapSidebar(
  viewModel: RoadmapViewModel,
  project: Project,
  onCollapse: () -> Unit,
  modifier: Modifier = Modifier,
) {
  val uiState by viewModel.uiState.collectAsState()

  // The initial value gives the first composition a time before the flow emits anything.
  val currentTime by
    viewModel.currentTime.collectAsState(initial = System.currentTimeMillis())

  val activeState = uiState as? RoadmapViewState.Active
  // Returning early emits nothing, so a non-active state or a missing inner UI state leaves no
  // panel at all rather than an empty one.
  val activeUi = activeState?.uiState ?: return
  if (activeUi.hasNoSteps) {
    return
  }
  // Because currentTime is a delegated state, the lambda reads it each time it is invoked, so the
  // state read happens wherever children call the provider rather than here.
  RoadmapSidebarContent(
    uiState = activeUi,
    currentTimeProvider = { currentTime },
    project = project,
    onCollapse = onCollapse,
    modifier = modifier,
  )
}

/**
 * Roadmap sidebar content that adapts based on available width. Displays in compact mode for
 * narrow panels and extended mode for wide panels.
 */
@Composable
private fun RoadmapSidebarContent(
  uiState: RoadmapUiState,
  currentTimeProvider: () -> Long,
  project: Project,
  onCollapse: () -> Unit,
  modifier: Modifier = Modifier,
) {
  // The width is clamped between the minimum and maximum tokens, so the maxWidth read below never
  // exceeds the maximum token.
  BoxWithConstraints(
    modifier =
      modifier
        .background(JewelTheme.globalColors.toolwindowBackground)
        .fillMaxWidth()
        .widthIn(
          min = RoadmapDesignTokens.Sidebar.minimumWidth,
          max = RoadmapDesignTokens.Sidebar.maximumWidth,
        )
  ) {
    // Calculate display mode based on actual available width
    val displayMode =
      if (maxWidth < RoadmapDesignTokens.Sidebar.compactModeWidth) {
        // The comparison is strict, so a width exactly equal to compactModeWidth is shown in
        // extended mode.
        RoadmapDisplayMode.COMPACT
      } else {
        RoadmapDisplayMode.EXTENDED
      }
    Column {
      // Both headers get the same 16dp horizontal inset so their text lines up, while the divider
      // and timeline below are not inset here.
      RoadmapPanelHeader(modifier = Modifier.padding(horizontal = 16.dp), onCollapse = onCollapse)
      RoadmapSummaryHeader(
        uiState = uiState,
        currentTimeProvider = currentTimeProvider,
        displayMode = displayMode,
        modifier = Modifier.padding(horizontal = 16.dp),
      )
      // fillMaxWidth lets the divider run edge to edge, across the headers' padding.
      Divider(
        orientation = Orientation.Horizontal,
        modifier = Modifier.fillMaxWidth(),
        color = JewelTheme.globalColors.borders.normal,
      )
      // The header and timeline receive the same displayMode, so both switch modes together.
      RoadmapTimeline(
        uiState = uiState,
        currentTimeProvider = currentTimeProvider,
        project = project,
        displayMode = displayMode,
      )
    }
  }
}

@Composable
private fun RoadmapPanelHeader(modifier: Modifier = Modifier, onCollapse: () -> Unit) {
  // The row has a fixed 42dp height, and SpaceBetween pushes the title to the start and the icon
  // to the end.
  Row(
    verticalAlignment = Alignment.CenterVertically,
    horizontalArrangement = Arrangement.SpaceBetween,
    modifier = modifier.fillMaxWidth().height(42.dp),
  ) {
    // A single line with an ellipsis keeps a long localized title from wrapping and growing the
    // row past its fixed height.
    RoadmapText(
      text = StudioGeminiBundle.message("designer.ml.roadmap.sidebar.title"),
      style = RoadmapTextStyle.Title,
      maxLines = 1,
      overflow = TextOverflow.Ellipsis,
    )
    // handClickable comes before padding and size, so the clickable area includes the 5dp padding
    // around the icon.
    Icon(
      key = StudioIconsCompose.Common.leftPanelClose,
      contentDescription = StudioGeminiBundle.message("designer.ml.roadmap.sidebar.collapse"),
      modifier =
        Modifier.handClickable { onCollapse() }
          .padding(5.dp)
          .size(RoadmapDesignTokens.Dimensions.leftPanelIconSize),
    )
  }
}
