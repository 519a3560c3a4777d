/*
 * Packages a conversation click as a reusable function object: it first selects the conversation
 * by id through onEvent, then dismisses the menu.
 */
package com.google.studiobot.ui.trajectory

import com.google.studiobot.ui.ConversationListItemUiState
import com.google.studiobot.ui.TrajectoryEvent

/** Selects the conversation and dismisses the menu. */
internal class ConversationClickAction(
    private val onEvent: (TrajectoryEvent) -> Unit,
    private val conversation: ConversationListItemUiState,
    private val onDismissRequest: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        onEvent(TrajectoryEvent.SelectConversation(conversation.id))
        onDismissRequest()
    }
}
