/*
 * Picks the icon for the recent-conversations menu button from the top bar's attention status. The
 * same label is passed to whichever icon is chosen.
 */
package com.google.studiobot.ui.trajectory

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.Composable
import com.google.studiobot.agentsdk.conversations.ConversationStatus
import com.google.studiobot.ui.TopBarUiState
import org.jetbrains.jewel.ui.component.IconButtonState

/** Menu button icon reflecting the current attention status. */
internal class RecentConversationsMenuIconContent(
    private val state: TopBarUiState,
    private val label: String,
) {
    @Composable
    operator fun BoxScope.invoke(buttonState: IconButtonState) {
        // Waiting-for-user and running each get their own icon, and every other status falls back
        // to the default icon.
        when (state.attentionStatus) {
            ConversationStatus.WAITING_FOR_USER -> WaitingForUserMenuIcon(label)
            ConversationStatus.RUNNING -> RunningIcon(label)
            else -> DefaultMenuIcon(label)
        }
    }
}
