package com.google.studiobot.ui.api

import androidx.compose.runtime.Composable
import androidx.compose.runtime.compositionLocalOf
import com.google.studiobot.ui.TimelineItemUiState

/** The custom cards of the tool calls shown in the timeline. */
interface ToolPresenterStore {
  /**
   * Draws the custom card of [item] and returns true, or returns false when no renderer takes
   * its payload (the timeline then draws the default card).
   */
  @Composable fun Render(item: TimelineItemUiState.ToolCall): Boolean
}

/**
 * The tool call whose custom card is being drawn, as the timeline shows it now (status, response);
 * null outside [ToolPresenterStore.Render].
 */
val LocalToolCall = compositionLocalOf<TimelineItemUiState.ToolCall?> { null }
