package com.google.studiobot.ui

/** How much of the model's context the conversation uses. */
data class ContextUsageUiState(
  /** The share of the context still free, 0 to 1, or null when unknown. */
  val contextRemaining: Float? = null,
  /** How often the conversation was summarised to free context. */
  val conversationSummarizedCount: Int = 0,
)
