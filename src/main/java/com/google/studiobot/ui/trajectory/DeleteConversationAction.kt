/*
 * Wraps a delete request as a no-argument function, so it can be passed directly as a click
 * handler.
 */
package com.google.studiobot.ui.trajectory

import com.google.studiobot.ui.ConversationListItemUiState
import com.google.studiobot.ui.TrajectoryEvent

/** Requests deletion of the conversation. */
internal class DeleteConversationAction(
    private val onEvent: (TrajectoryEvent) -> Unit,
    private val conversation: ConversationListItemUiState,
) : () -> Unit {
    override fun invoke() {
        // Only the conversation id is sent, and the menu is not dismissed here.
        onEvent(TrajectoryEvent.DeleteConversation(conversation.id))
    }
}
