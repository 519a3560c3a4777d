/*
 * Builds one row of a lazy conversation list. It looks up the row's item by index and passes it to
 * Item with a minimum height and three remembered click handlers.
 */
package com.google.studiobot.ui.trajectory

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.Dp
import com.google.studiobot.ui.ConversationListItemUiState
import com.google.studiobot.ui.TrajectoryEvent

/** Row content for one conversation in the recent conversations list. */
internal class ConversationListItemContent(
    private val items: List<ConversationListItemUiState>,
    private val onEvent: (TrajectoryEvent) -> Unit,
    private val onDismissRequest: () -> Unit,
    private val minHeightDp: Dp,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // The index must be inside items' bounds, or the lookup throws.
        val conversation = items[index]
        Item(
            conversation,
            remember(onEvent, conversation, onDismissRequest) {
                // Keying remember on the callbacks and the conversation reuses one handler across
                // recompositions. A new handler is made only when one of the keys changes.
                ConversationClickAction(onEvent, conversation, onDismissRequest)
            },
            remember(onEvent, conversation, onDismissRequest) {
                // The delete handler below is not keyed on onDismissRequest because it never calls
                // it.
                OpenInNewTabAction(onEvent, conversation, onDismissRequest)
            },
            remember(onEvent, conversation) { DeleteConversationAction(onEvent, conversation) },
            minHeightDp,
        )
    }
}
