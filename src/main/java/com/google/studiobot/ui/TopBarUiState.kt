package com.google.studiobot.ui

import com.google.studiobot.agentsdk.conversations.ConversationStatus

/** State of the top bar: the selected conversation, the recent list and shortcut hints. */
data class TopBarUiState(
  val selectedConversationTitle: String? = null,
  val conversations: List<ConversationListItemUiState> = emptyList(),
  /** The most pressing status among the conversations not shown, or null. */
  val attentionStatus: ConversationStatus? = null,
  val hiddenConversationsCount: Int = 0,
  val createNewConversationShortcut: String? = null,
  val cycleConversationsShortcut: String? = null,
  val moveToNextShortcut: String? = null,
  val moveToPreviousShortcut: String? = null,
  val openInNewTabButtonState: OpenInNewTabButtonState = OpenInNewTabButtonState.HIDDEN,
) {
  /** The list position to open the recent popup at: the selected conversation's. */
  val initialFirstVisibleItemIndex: Int
    get() = conversations.indexOfFirst { it.isSelected }.coerceAtLeast(0)
}
