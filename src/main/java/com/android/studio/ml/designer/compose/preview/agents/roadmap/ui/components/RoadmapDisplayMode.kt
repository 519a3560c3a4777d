package com.android.studio.ml.designer.compose.preview.agents.roadmap.ui.components

/** How much a roadmap panel shows: [COMPACT] for narrow panels, [EXTENDED] for wide ones. */
enum class RoadmapDisplayMode {
  COMPACT,
  EXTENDED,
}
