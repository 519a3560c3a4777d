package com.google.studiobot.ui.trajectory

import com.google.studiobot.ui.ConversationListItemUiState
import com.google.studiobot.ui.TrajectoryEvent

/** Opens the conversation in a new tab and dismisses the menu. */
internal class OpenInNewTabAction(
    private val onEvent: (TrajectoryEvent) -> Unit,
    private val conversation: ConversationListItemUiState,
    private val onDismissRequest: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        // The open event goes out first; the menu is dismissed only after onEvent returns.
        onEvent(TrajectoryEvent.OpenInNewTab(conversation.id))
        onDismissRequest()
    }
}
