package com.google.studiobot.ui.api

import androidx.compose.runtime.Composable
import com.google.studiobot.ui.TimelineItemUiState

/** The custom cards of the tool calls shown in the timeline. */
interface ToolPresenterStore {
  /**
   * Draws the custom card of [item] and returns true, or returns false when no renderer takes
   * its payload (the timeline then draws the default card).
   */
  @Composable fun Render(item: TimelineItemUiState.ToolCall): Boolean
}
