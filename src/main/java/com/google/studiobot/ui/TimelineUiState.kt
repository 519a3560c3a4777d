package com.google.studiobot.ui

/** The timeline of the selected conversation. */
data class TimelineUiState(
  val selectedConversationId: String?,
  val currentTrajectoryId: String?,
  val timelineItems: List<TimelineItemUiState>,
  /** Messages sent while the conversation runs, shown after the items. */
  val steerItems: List<TimelineItemUiState>,
  val isConversationRunning: Boolean,
)
