package com.google.studiobot.ui

import com.google.studiobot.agentsdk.conversations.ConversationStatus

/** One row of the recent conversations list. */
data class ConversationListItemUiState(
  val id: String,
  /** The title, or null while the conversation has none. */
  val title: String?,
  val isSelected: Boolean,
  val status: ConversationStatus,
  /** The last modification time in epoch milliseconds. */
  val timestamp: Long,
  /** The last modification time relative to now, e.g. "2h". */
  val relativeTimeText: String,
  val isDeletable: Boolean,
  val isOpenInNewTabEnabled: Boolean,
)
