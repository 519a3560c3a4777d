package com.google.studiobot.ui.querybox

import androidx.compose.ui.text.TextLayoutResult

/** What the user did in the "@" completion popup. */
sealed interface CompletionPopupEvent {
  /** Moved the highlight by [delta] items. */
  data class MoveSelection(val delta: Int) : CompletionPopupEvent

  /** Highlighted the item at [index], e.g. by hovering it. */
  data class Select(val index: Int) : CompletionPopupEvent

  /** Accepted the highlighted item; [textLayoutResult] is the layout of the query text. */
  data class Accept(val textLayoutResult: TextLayoutResult?) : CompletionPopupEvent

  /** Closed the popup without accepting. */
  data object Dismiss : CompletionPopupEvent
}
