package com.google.studiobot.controller

import com.google.studiobot.agentsdk.conversations.ConversationMetadata
import com.google.studiobot.agentsdk.conversations.ConversationStatus
import com.google.studiobot.ui.OpenInNewTabButtonState
import com.google.studiobot.ui.TopBarUiState
import com.intellij.openapi.keymap.KeymapUtil

/**
 * Mapper to transform SDK conversation metadata into UI state for the top bar.
 */
object TopBarUiStateMapper {
  /**
   * Maps a list of [ConversationMetadata] to the [TopBarUiState].
   *
   * @param conversationList The list of conversations from the SDK.
   * @param selectedConversationId The ID of the currently active conversation.
   * @param openInNewTabButtonState The state of the "open in new tab" button.
   * @param isOpenInNewTabEnabled Whether the ability to open conversations in a new tab is enabled.
   * @return The [TopBarUiState] for UI consumption.
   */
  fun map(
    conversationList: List<ConversationMetadata>,
    selectedConversationId: String?,
    openInNewTabButtonState: OpenInNewTabButtonState,
    isOpenInNewTabEnabled: Boolean = false,
  ): TopBarUiState {
    val sortedList = conversationList.sortedByState()
    val items = sortedList.map {
      // A conversation is deletable only if more than one exists and it has a user query, so the
      // sole remaining conversation can never be deleted.
      it.toConversationUiState(
        selectedConversationId == it.id,
        conversationList.size > 1 && it.hasUserQuery(),
        isOpenInNewTabEnabled,
      )
    }

    // This is null when `selectedConversationId` is null or matches no item, which leaves the
    // title null.
    val selected = items.find { it.id == selectedConversationId }
    val nonSelected = items.filter { !it.isSelected }

    // Determine the most important attention-grabbing state from background conversations
    val attentionStatus = when {
      // `WAITING_FOR_USER` outranks `RUNNING`. One background conversation waiting for input wins
      // even if others are running.
      nonSelected.any { it.status == ConversationStatus.WAITING_FOR_USER } -> ConversationStatus.WAITING_FOR_USER
      nonSelected.any { it.status == ConversationStatus.RUNNING } -> ConversationStatus.RUNNING
      else -> null
    }

    // `getFirstKeyboardShortcutText` returns an empty string when no shortcut is bound. `takeIf`
    // turns that into null so the UI can omit the hint.
    return TopBarUiState(
      selectedConversationTitle = selected?.title,
      conversations = items,
      attentionStatus = attentionStatus,
      hiddenConversationsCount = 0,
      createNewConversationShortcut = KeymapUtil.getFirstKeyboardShortcutText(
        "com.google.studiobot.container.trajectory.CreateNewConversationAction"
      ).takeIf { it.isNotEmpty() },
      cycleConversationsShortcut = KeymapUtil.getFirstKeyboardShortcutText(
        "com.google.studiobot.container.trajectory.CycleConversationsAction"
      ).takeIf { it.isNotEmpty() },
      moveToNextShortcut = KeymapUtil.getFirstKeyboardShortcutText(
        "com.google.studiobot.container.trajectory.MoveToNextConversationAction"
      ).takeIf { it.isNotEmpty() },
      moveToPreviousShortcut = KeymapUtil.getFirstKeyboardShortcutText(
        "com.google.studiobot.container.trajectory.MoveToPreviousConversationAction"
      ).takeIf { it.isNotEmpty() },
      openInNewTabButtonState = openInNewTabButtonState
    )
  }

}
