package com.google.studiobot.ui.querybox

/** What the user did in the query box, besides typing. */
sealed interface QueryBoxEvent {
  /** Clicked the attach button. */
  data object Attach : QueryBoxEvent

  /** Removed the image attachment [id]. */
  data class RemoveImageAttachment(val id: String) : QueryBoxEvent

  /** Clicked the reference [reference] of the query text. */
  data class ReferenceClicked(val reference: QueryBoxState.InlineReference) : QueryBoxEvent
}
