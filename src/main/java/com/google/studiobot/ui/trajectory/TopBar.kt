/*
 * Lays out the bar as one row. The title takes the remaining width and is cut to one ellipsized
 * line. After it come an optional "open in new tab" button, the "new conversation" button whose
 * tooltip shows its shortcut, and the recent conversations menu. Every click leaves as a
 * TrajectoryEvent through onEvent. The same file also holds the icon composables shared by other
 * buttons and the helper that appends a shortcut to a label.
 */
package com.google.studiobot.ui.trajectory

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.google.studiobot.ui.OpenInNewTabButtonState
import com.google.studiobot.ui.TopBarUiState
import com.google.studiobot.ui.TrajectoryEvent
import com.google.studiobot.ui.V2Bundle
import org.jetbrains.jewel.ui.component.Icon
import org.jetbrains.jewel.ui.component.IconButton
import org.jetbrains.jewel.ui.component.Text
import org.jetbrains.jewel.ui.component.Tooltip
import org.jetbrains.jewel.ui.icons.AllIconsKeys

/**
 * The top bar: the selected conversation's title, then the "open in new tab", "new
 * conversation" and recent conversations buttons.
 */
@Composable
internal fun TopBar(state: TopBarUiState, onEvent: (TrajectoryEvent) -> Unit) {
  // The selected id comes from the conversation list, not from the title. The first entry flagged
  // isSelected wins, and the id is null when none is flagged.
  val selectedId = state.conversations.firstOrNull { it.isSelected }?.id
  Row(
    Modifier.fillMaxWidth()
      .padding(horizontal = 8.dp, vertical = 4.dp)
      .testTag("trajectory.topBar"),
    verticalAlignment = Alignment.CenterVertically,
  ) {
    // With no title, the text under the same key as the new-conversation button is shown.
    Text(
      state.selectedConversationTitle
        ?: V2Bundle.message("sml.studiobot.v2.trajectory.topBar.newConversation"),
      Modifier.weight(1f),
      fontWeight = FontWeight.Bold,
      maxLines = 1,
      overflow = TextOverflow.Ellipsis,
    )
    // The button is shown only when its state is not HIDDEN and a conversation is selected. Any
    // shown state other than ENABLED draws it disabled.
    if (state.openInNewTabButtonState != OpenInNewTabButtonState.HIDDEN && selectedId != null) {
      // One label serves as both the tooltip and the icon's content description.
      val label = V2Bundle.message("sml.studiobot.v2.trajectory.recentMenu.openInTab")
      Tooltip(tooltip = { Text(label) }) {
        IconButton(
          onClick = { onEvent(TrajectoryEvent.OpenInNewTabFromToolWindow(selectedId)) },
          enabled = state.openInNewTabButtonState == OpenInNewTabButtonState.ENABLED,
          modifier = Modifier.testTag("trajectory.topBar.openInNewTab"),
        ) {
          OpenInNewTabIcon(contentDescription = label)
        }
      }
    }
    val newLabel = V2Bundle.message("sml.studiobot.v2.trajectory.topBar.newConversation")
    // withShortcut turns "New" and "Ctrl+N" into "New (Ctrl+N)". Only a null shortcut drops the
    // parentheses; an empty string leaves empty ones.
    Tooltip(tooltip = { Text(withShortcut(newLabel, state.createNewConversationShortcut)) }) {
      IconButton(
        onClick = { onEvent(TrajectoryEvent.CreateNewConversation) },
        modifier = Modifier.testTag("trajectory.topBar.newConversation"),
      ) {
        Icon(AllIconsKeys.General.Add, contentDescription = newLabel)
      }
    }
    // The menu receives the whole bar state and the same event sink.
    RecentConversationsMenu(state, onEvent)
  }
}

// "label (shortcut)", or the bare label when nothing is bound.
private fun withShortcut(label: String, shortcut: String?): String =
  if (shortcut == null) label else "$label ($shortcut)"

/** The icon of the "open in new tab" buttons. */
@Composable
internal fun OpenInNewTabIcon(contentDescription: String) {
  Icon(AllIconsKeys.Actions.OpenNewTab, contentDescription = contentDescription)
}

/** The icon of the delete buttons. */
@Composable
internal fun DeleteIcon(contentDescription: String) {
  Icon(AllIconsKeys.General.Delete, contentDescription = contentDescription)
}
