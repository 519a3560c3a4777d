package com.google.studiobot.controller

import com.google.studiobot.ui.TimelineUiState
import com.google.studiobot.ui.TopBarUiState

/** The parts of the UI state that follow the conversations. */
data class ConversationUiState(
  val topBarUiState: TopBarUiState,
  val timelineUiState: TimelineUiState,
)
