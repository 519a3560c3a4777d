package com.android.studio.ml.designer.compose.preview.agents.roadmap.ui

import androidx.compose.ui.unit.dp

/** Sizes of the roadmap timeline: its step rows and the vertical line behind them. */
internal object RoadmapTimelineTokens {
  object Step {
    /** The box holding a step's status indicator. */
    val iconContainerSize = 24.dp

    /** The horizontal centre of the status indicators, where the line runs. */
    val centerX = iconContainerSize / 2

    /** The gap between steps. */
    val spacing = 4.dp
  }

  object Line {
    /** Where the line starts, from the top of the timeline. */
    val startOffset = 12.dp

    /** Where the line ends, from the bottom of the timeline. */
    val bottomOffset = 8.dp

    val thickness = 1.dp

    /** The dots at both ends of the line. */
    val circleRadius = 2.dp
  }
}
