package com.google.studiobot.ui.api

/** The outcome of submitting a query in the tool window. */
sealed interface ChatInToolWindowResult {
  /** The query went to the conversation [conversationId]. */
  data class Success(val conversationId: String) : ChatInToolWindowResult

  /** The query was not sent, for [reason]. */
  data class RequestNotSubmitted(val reason: FailureReason) : ChatInToolWindowResult
}
