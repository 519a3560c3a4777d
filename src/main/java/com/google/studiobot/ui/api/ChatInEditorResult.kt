package com.google.studiobot.ui.api

/** The outcome of submitting a query in an editor tab. */
sealed interface ChatInEditorResult {
  /** The query went to [conversationId], shown in the tab (or "TOOL_WINDOW") [editorTabId]. */
  data class Success(val conversationId: String, val editorTabId: String) : ChatInEditorResult

  /** The query was not sent, for [reason]. */
  data class RequestNotSubmitted(val reason: FailureReason) : ChatInEditorResult
}
