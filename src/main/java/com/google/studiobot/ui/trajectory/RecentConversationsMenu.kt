/*
 * Renders a top-bar icon button that opens a popup listing conversations, from which the user can
 * switch to one, open it in a new tab or delete it. RecentConversationsMenu keeps a local flag
 * that controls whether the popup is shown, and it badges the icon from the conversation statuses.
 * Popup stacks a Header above a List, and List builds one Item per conversation. Each row tracks
 * its own hover state and, while hovered, replaces its trailing text with an ActionGroup. Every
 * user action becomes a TrajectoryEvent passed to onEvent, and selecting or opening in a new tab
 * also dismisses the popup.
 */
package com.google.studiobot.ui.trajectory

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.Crossfade
import androidx.compose.animation.expandHorizontally
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkHorizontally
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.android.studio.ml.bot.ui.compose.MotionTokens
import com.android.studio.ml.bot.ui.compose.StudioBotComposeUi
import com.google.studiobot.agentsdk.conversations.ConversationStatus
import com.google.studiobot.ui.ConversationListItemUiState
import com.google.studiobot.ui.LayoutTags
import com.google.studiobot.ui.TopBarUiState
import com.google.studiobot.ui.TrajectoryEvent
import com.google.studiobot.ui.V2Bundle
import icons.SmlIconsCompose
import org.jetbrains.jewel.foundation.modifier.onHover
import org.jetbrains.jewel.foundation.theme.JewelTheme
import org.jetbrains.jewel.ui.Orientation
import org.jetbrains.jewel.ui.component.Divider
import org.jetbrains.jewel.ui.component.Icon
import org.jetbrains.jewel.ui.component.IconButton
import org.jetbrains.jewel.ui.component.PopupContainer
import org.jetbrains.jewel.ui.component.Text
import org.jetbrains.jewel.ui.component.Tooltip
import org.jetbrains.jewel.ui.component.VerticallyScrollableContainer
import org.jetbrains.jewel.ui.painter.hints.Badge
import org.jetbrains.jewel.ui.theme.simpleListItemStyle
import org.jetbrains.jewel.ui.theme.iconButtonStyle

/**
 * Component containing the "Recent Conversations" button and its popup.
 *
 * This component handles the conversation switcher for the V2 UI.
 * It displays an icon that opens a popup with a scrollable
 * list of conversations, allowing users to switch between them.
 */
@Composable
fun RecentConversationsMenu(
    state: TopBarUiState,
    onEvent: (TrajectoryEvent) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Popup visibility lives only in this composition. The icon click sets it to true, and the
    // dismiss callback passed down to Popup and List resets it to false.
    var showRecentPopup by remember { mutableStateOf(false) }

    val label = V2Bundle.message("sml.studiobot.v2.trajectory.topBar.recentConversations")
    // Tooltip that includes the bound keyboard shortcuts. Falls back
    // to the bare label when nothing is bound for either cycle or
    // navigation.
    val tooltip =
      remember(
        state.cycleConversationsShortcut,
        state.moveToNextShortcut,
        state.moveToPreviousShortcut,
      ) {
        // Hints are collected in a fixed order (cycle, next, previous), and each is added only if
        // its shortcut is non-null. For example, with only cycle and next bound, the tooltip is
        // the label followed by those two formatted hints in parentheses, separated by ", ".
        val hints =
          buildList {
            state.cycleConversationsShortcut?.let {
              add(V2Bundle.message("sml.studiobot.v2.trajectory.topBar.recentConversations.shortcutCycle", it))
            }
            state.moveToNextShortcut?.let {
              add(V2Bundle.message("sml.studiobot.v2.trajectory.topBar.recentConversations.shortcutNext", it))
            }
            state.moveToPreviousShortcut?.let {
              add(V2Bundle.message("sml.studiobot.v2.trajectory.topBar.recentConversations.shortcutPrevious", it))
            }
          }
        if (hints.isEmpty()) label else "$label (${hints.joinToString(", ")})"
      }

    Box(modifier = modifier) {
      Tooltip(tooltip = { Text(tooltip) }) {
        IconButton(onClick = { showRecentPopup = true }) {
          // Badge the icon according to the conversations' statuses.
          when {
            // WAITING_FOR_USER is checked first, so it takes precedence. With one running and one
            // waiting conversation, the warning badge is shown. An empty list falls through to the
            // plain icon.
            state.conversations.any { it.status == ConversationStatus.WAITING_FOR_USER } ->
              WaitingForUserMenuIcon(label = label)

            state.conversations.any { it.status == ConversationStatus.RUNNING } ->
              RunningIcon(label = label)

            else -> DefaultMenuIcon(label = label)
          }
        }
      }

      // Popup is composed only while the flag is set. Closing it removes the whole subtree,
      // including the List's scroll state, so every opening starts fresh.
      if (showRecentPopup) {
        Popup(
          state = state,
          onEvent = onEvent,
          onDismissRequest = { showRecentPopup = false },
        )
      }
    }
  }

/**
 * Renders the default menu icon (no badge).
 */
@Composable
internal fun DefaultMenuIcon(label: String) {
  // The three icon variants share the same icon and description and differ only in badge hint and
  // test tag. Tests use the tag to tell which badge state is showing.
  Icon(
    SmlIconsCompose.showRecentChats,
    contentDescription = label,
    modifier = Modifier.testTag("trajectory.topBar.defaultPopup"),
    hints = arrayOf(),
  )
}

/**
 * Renders the menu icon with a warning badge for waiting conversations.
 */
@Composable
internal fun WaitingForUserMenuIcon(label: String) {
  // The badge colour is built from the warning status colour by converting it to an ARGB int and
  // back into a Color.
  Icon(
    SmlIconsCompose.showRecentChats,
    contentDescription = label,
    modifier = Modifier.testTag("trajectory.topBar.waitingForUserPopUp"),
    hints = arrayOf(Badge(color = Color(StudioBotComposeUi.Status.warning.toArgb()))),
  )
}

/**
 * Renders the menu icon with an info badge for running conversations.
 */
@Composable
internal fun RunningIcon(label: String) {
  Icon(
    SmlIconsCompose.showRecentChats,
    contentDescription = label,
    modifier = Modifier.testTag("trajectory.topBar.runningConversationPopUp"),
    hints = arrayOf(Badge(color = Color(StudioBotComposeUi.Status.info.toArgb()))),
  )
}

/**
 * Internal Popup composable showing the list of conversations.
 */
@Composable
private fun Popup(
  state: TopBarUiState,
  onEvent: (TrajectoryEvent) -> Unit,
  onDismissRequest: () -> Unit,
  modifier: Modifier = Modifier,
) {
  // The same onDismissRequest goes to both the container and the list, so closing from the
  // container or from a row action resets the single flag in RecentConversationsMenu.
  PopupContainer(
    onDismissRequest = onDismissRequest,
    horizontalAlignment = Alignment.Start,
    // The Recent menu popup root. Every conversation row is tagged by
    // LayoutTags.TopBar.RecentPopup.item(conversationId), its
    // "Open in New Tab" button by
    // LayoutTags.TopBar.RecentPopup.openInNewTabButton(conversationId),
    // and its delete button by
    // LayoutTags.TopBar.RecentPopup.deleteButton(conversationId).
    modifier = modifier.testTag("trajectory.topBar.recentPopup.root"),
  ) {
    // The column has a fixed 400dp width. The header is centred within it, while the list fills
    // the full width.
    Column(
      modifier = Modifier.width(400.dp),
    ) {
      Header(modifier = Modifier.align(Alignment.CenterHorizontally))

      // The list is held at a fixed 300dp height whatever the number of conversations, so longer
      // lists scroll inside it rather than growing the popup.
      List(
        conversations = state.conversations,
        onEvent = onEvent,
        onDismissRequest = onDismissRequest,
        modifier = Modifier.fillMaxWidth().height(300.dp),
        initialFirstVisibleItemIndex = state.initialFirstVisibleItemIndex,
      )
    }
  }
}

/**
 * Header title for the recent conversations popup.
 */
@Composable
private fun Header(modifier: Modifier = Modifier) {
  Text(
    V2Bundle.message("sml.studiobot.v2.trajectory.recentMenu.header"),
    modifier = modifier.padding(vertical = 8.dp),
    fontWeight = FontWeight.Bold,
  )
}

/**
 * Scrollable list of conversation items.
 */
@Composable
private fun List(
  conversations: List<ConversationListItemUiState>,
  onEvent: (TrajectoryEvent) -> Unit,
  onDismissRequest: () -> Unit,
  modifier: Modifier = Modifier,
  initialFirstVisibleItemIndex: Int = 0,
) {
  // The initial index is applied only when this state is first remembered. Because the popup is
  // rebuilt on each opening, state.initialFirstVisibleItemIndex is re-applied every time the menu
  // opens.
  val listState = rememberLazyListState(initialFirstVisibleItemIndex = initialFirstVisibleItemIndex)

  // The container and the LazyColumn share one listState, so the scrollbar follows the lazy list's
  // scroll position.
  VerticallyScrollableContainer(
    scrollState = listState,
    modifier = modifier,
  ) {
    val iconButtonStyle = JewelTheme.iconButtonStyle
    // Rows are at least as tall as an icon button, so hovering doesn't change their height.
    val minHeightDp =
      remember(iconButtonStyle) {
        val metrics = iconButtonStyle.metrics
        metrics.padding.calculateTopPadding() +
          metrics.padding.calculateBottomPadding() +
          metrics.minSize.height
      }

    LazyColumn(
      modifier = Modifier.padding(horizontal = 8.dp).testTag("trajectory.topBar.recentPopup.list"),
      state = listState,
      contentPadding = PaddingValues(vertical = 4.dp),
      verticalArrangement = Arrangement.spacedBy(2.dp),
    ) {
      // Selecting and opening in a new tab send their event and then close the popup. Delete only
      // sends its event, so the popup stays open and shows the updated list.
      items(conversations) { conversation ->
        Item(
          conversation = conversation,
          onSelect = {
            onEvent(TrajectoryEvent.SelectConversation(conversation.id))
            onDismissRequest()
          },
          onOpenInNewTab = {
            onEvent(TrajectoryEvent.OpenInNewTab(conversation.id))
            onDismissRequest()
          },
          onDelete = { onEvent(TrajectoryEvent.DeleteConversation(conversation.id)) },
          minHeight = minHeightDp,
        )
      }
    }
  }
}

/**
 * Individual row representing a single conversation.
 */
@Composable
internal fun Item(
  conversation: ConversationListItemUiState,
  onSelect: () -> Unit,
  onOpenInNewTab: () -> Unit,
  onDelete: () -> Unit,
  minHeight: Dp,
  modifier: Modifier = Modifier,
) {
  // Hover is tracked per row through onHover and drives the background, the title overflow and the
  // trailing content.
  var isHovered by remember { mutableStateOf(false) }

  // Selection outranks hover, so a hovered selected row keeps the selected colour. Rows that are
  // neither selected nor hovered use Color.Unspecified.
  val backgroundColor =
    when {
      conversation.isSelected -> JewelTheme.simpleListItemStyle.colors.backgroundSelected

      isHovered -> JewelTheme.simpleListItemStyle.colors.backgroundSelectedActive

      else -> Color.Unspecified
    }

  // Background, hover and click are applied before the Row's horizontal padding, so the highlight
  // and the click area span the full row width, including the 8dp inset.
  val combinedModifier =
    modifier
      .fillMaxWidth()
      .heightIn(min = minHeight)
      .background(
        color = backgroundColor,
        shape = RoundedCornerShape(JewelTheme.simpleListItemStyle.metrics.selectionBackgroundCornerSize),
      )
      .onHover { isHovered = it }
      .clickable(onClick = onSelect)

  Row(
    modifier =
      combinedModifier
        .padding(horizontal = 8.dp)
        .testTag(LayoutTags.TopBar.RecentPopup.item(conversation.id)),
    verticalAlignment = Alignment.CenterVertically,
  ) {
    // Status Indicator (Animated)
    val status = conversation.status
    // Only RUNNING and WAITING_FOR_USER show an indicator. Any other status animates the indicator
    // out, shrinking towards the start.
    val showIndicator =
      status == ConversationStatus.RUNNING ||
        status == ConversationStatus.WAITING_FOR_USER

    AnimatedVisibility(
      visible = showIndicator,
      enter =
        expandHorizontally(
          animationSpec = MotionTokens.Standard.fastSpatialSpring(),
          expandFrom = Alignment.Start,
        ) +
          fadeIn(animationSpec = MotionTokens.Standard.fastEffectsSpring()),
      exit =
        shrinkHorizontally(
          animationSpec = MotionTokens.Standard.fastSpatialSpring(),
          shrinkTowards = Alignment.Start,
        ) +
          fadeOut(animationSpec = MotionTokens.Standard.fastEffectsSpring()),
    ) {
      Row(verticalAlignment = Alignment.CenterVertically) {
        // The crossfade is held in a fixed 16dp box, so switching between the running and waiting
        // indicators does not shift the title.
        Crossfade(
          targetState = status,
          modifier = Modifier.size(16.dp),
          animationSpec = MotionTokens.Standard.fastEffectsSpring(),
          label = "indicator_crossfade",
        ) { currentStatus ->
          StatusIndicator(status = currentStatus)
        }
        // The spacer sits inside the animated row, so the 8dp gap appears and collapses together
        // with the indicator.
        Spacer(modifier = Modifier.width(8.dp))
      }
    }

    // Conversation Title
    val title =
      conversation.title ?: V2Bundle.message(
        "sml.studiobot.v2.trajectory.topBar.newConversation",
      )
    // Weight 1f gives the title all the space left over, which pushes the trailing label, time or
    // actions to the row's end.
    Tooltip(
      tooltip = { Text(title) },
      modifier = Modifier.weight(1f),
    ) {
      // The title is kept to one unwrapped line. It is ellipsized normally, but clipped while
      // hovered, when the action buttons take part of the width.
      Text(
        title,
        fontWeight = if (conversation.isSelected) FontWeight.Bold else FontWeight.Normal,
        overflow = if (isHovered) TextOverflow.Clip else TextOverflow.Ellipsis,
        softWrap = false,
        maxLines = 1,
      )
    }

    // While hovered, the trailing area becomes a vertical divider plus the action buttons,
    // replacing the active label or relative time.
    if (isHovered) {
      val actionDividerColor = JewelTheme.globalColors.borders.normal
      Divider(
        orientation = Orientation.Vertical,
        modifier = Modifier.height(16.dp).padding(horizontal = 8.dp),
        color = actionDividerColor,
      )
      ActionGroup(
        conversationId = conversation.id,
        onOpenInNewTab = onOpenInNewTab,
        onDelete = onDelete,
        isDeletable = conversation.isDeletable,
        isOpenInNewTabEnabled = conversation.isOpenInNewTabEnabled,
      )
    } else {
      // When not hovered, the selected row shows a bold active label in place of the relative
      // time, and other rows show relativeTimeText.
      if (conversation.isSelected) {
        val infoColor = JewelTheme.globalColors.text.info
        Text(
          V2Bundle.message("sml.studiobot.v2.trajectory.recentMenu.active"),
          modifier = Modifier.padding(start = 8.dp, end = 8.dp),
          color = infoColor,
          fontWeight = FontWeight.Bold,
          maxLines = 1,
        )
      } else {
        val infoColor = JewelTheme.globalColors.text.info
        Text(
          text = conversation.relativeTimeText,
          modifier = Modifier.padding(start = 8.dp),
          color = infoColor,
          maxLines = 1,
        )
      }
    }
  }
}

/**
 * Action buttons (open in new tab, delete) shown on row hover.
 */
@Composable
private fun ActionGroup(
  conversationId: String,
  onOpenInNewTab: () -> Unit,
  onDelete: () -> Unit,
  isDeletable: Boolean,
  isOpenInNewTabEnabled: Boolean,
  modifier: Modifier = Modifier,
) {
  Row(
    modifier = modifier,
    verticalAlignment = Alignment.CenterVertically,
  ) {
    // Each button is gated by its own flag. If both flags are false, a hovered row shows only the
    // divider followed by an empty action group.
    if (isOpenInNewTabEnabled) {
      val openNewTabLabel =
        V2Bundle.message("sml.studiobot.v2.trajectory.recentMenu.openInTab")
      Tooltip(tooltip = { Text(openNewTabLabel) }) {
        // Button test tags are derived from the conversation id, so tests can target the buttons
        // of one particular row.
        IconButton(
          onClick = onOpenInNewTab,
          modifier = Modifier.testTag(LayoutTags.TopBar.RecentPopup.openInNewTabButton(conversationId)),
        ) {
          OpenInNewTabIcon(contentDescription = openNewTabLabel)
        }
      }
    }
    // Delete calls onDelete without confirmation here. List maps it to a DeleteConversation event
    // and does not dismiss the popup.
    if (isDeletable) {
      val deleteLabel =
        V2Bundle.message("sml.studiobot.v2.trajectory.recentMenu.deleteConversation")
      Tooltip(tooltip = { Text(deleteLabel) }) {
        IconButton(
          onClick = onDelete,
          modifier = Modifier.testTag(LayoutTags.TopBar.RecentPopup.deleteButton(conversationId)),
        ) {
          DeleteIcon(contentDescription = deleteLabel)
        }
      }
    }
  }
}
