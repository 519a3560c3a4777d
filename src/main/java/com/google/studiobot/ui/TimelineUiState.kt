package com.google.studiobot.ui

/** The timeline of the selected conversation. */
data class TimelineUiState(
  val selectedConversationId: String? = null,
  val currentTrajectoryId: String? = null,
  val timelineItems: List<TimelineItemUiState> = emptyList(),
  /** Messages sent while the conversation runs, shown after the items. */
  val steerItems: List<TimelineItemUiState> = emptyList(),
  val isConversationRunning: Boolean = false,
)
