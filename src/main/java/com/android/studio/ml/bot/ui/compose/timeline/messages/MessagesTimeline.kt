/*
 * Renders the chat timeline as a single LazyColumn: the conversation messages first, then the
 * queued prompts, with user queries and bot responses drawn by private composables further down.
 * Two effects tie scrolling to the caller's auto-scroll flag. One jumps to the last item whenever
 * the lists or the flag change. The other reports back whether the user has left the bottom.
 * Actions on queries and queued prompts leave through callbacks; the only local state is each
 * query's editing flag and its draft text.
 */
package com.android.studio.ml.bot.ui.compose.timeline.messages

import androidx.compose.animation.core.TransitionState
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.rememberScrollbarAdapter
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isShiftPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.android.studio.ml.ChatBrandingProvider
import com.android.studio.ml.SmlBundle
import com.android.studio.ml.bot.ChunkAction
import com.android.studio.ml.bot.StudioBotFlags
import com.android.studio.ml.bot.ui.compose.LayoutTags.Timeline.Content.History.Message.ChunkWithIndex
import com.android.studio.ml.bot.ui.compose.StudioBotComposeUi
import com.android.studio.ml.bot.ui.compose.components.ProjectProvider
import com.android.studio.ml.bot.ui.compose.modifiers.verticalScrollScrim
import com.android.studio.ml.bot.ui.compose.timeline.ActiveSessionInfo
import com.android.studio.ml.bot.ui.compose.timeline.QueuedMessage
import com.android.studio.ml.bot.ui.compose.timeline.TimelineMessage
import com.android.studio.ml.bot.ui.compose.timeline.UserMessageAction
import com.intellij.openapi.ide.CopyPasteManager
import java.awt.datatransfer.StringSelection
import org.jetbrains.jewel.foundation.theme.JewelTheme
import org.jetbrains.jewel.ui.component.IconActionButton
import org.jetbrains.jewel.ui.component.InfoText
import org.jetbrains.jewel.ui.component.Text
import org.jetbrains.jewel.ui.icons.AllIconsKeys

/**
 * The messages of the conversation, newest at the bottom, followed while [isAutoScroll]; scrolling
 * up stops following ([onToggleAutoScroll]) and scrolling back to the end follows again. The
 * [queuedPrompts] wait under the messages.
 */
@Composable
fun MessagesTimeline(
  messages: List<TimelineMessage>,
  lazyScrollState: LazyListState,
  projectProvider: ProjectProvider,
  copyPasteManager: CopyPasteManager,
  studioBotFlags: StudioBotFlags,
  visibilityState: TransitionState<Boolean>,
  isAutoScroll: Boolean,
  onToggleAutoScroll: (Boolean) -> Unit,
  productBrandingProvider: ChatBrandingProvider,
  activeSessionInfo: ActiveSessionInfo,
  modifier: Modifier = Modifier,
  onShowActions: (List<ChunkAction>) -> Unit = {},
  onDisposeActions: (List<ChunkAction>) -> Unit = {},
  onUserMessageAction: (UserMessageAction) -> Unit = {},
  queuedPrompts: List<QueuedMessage> = emptyList(),
  onRemoveFromQueue: (QueuedMessage) -> Unit = {},
  onSendFromQueue: (QueuedMessage) -> Unit = {},
) {
  // Messages and queued prompts share one list, so the last index is counted across both. With 3
  // messages and 2 queued prompts the effect scrolls to index 4.
  val itemCount = messages.size + queuedPrompts.size
  // Follows each change of the messages (streamed text included) while auto-scroll is on.
  LaunchedEffect(messages, queuedPrompts, isAutoScroll) {
    // Int.MAX_VALUE as the scroll offset asks for the far end of the last item, so a tall streamed
    // response shows its bottom rather than its top. The itemCount check keeps an empty timeline
    // from scrolling to index -1.
    if (isAutoScroll && itemCount > 0) lazyScrollState.scrollToItem(itemCount - 1, Int.MAX_VALUE)
  }
  // This effect restarts each time a scroll starts or stops.
  LaunchedEffect(lazyScrollState.isScrollInProgress) {
    // While the user is scrolling, or once the list rests at its end, auto-scroll is set to
    // whether the list can no longer scroll forward. Dragging up away from the end turns it off,
    // and reaching the end turns it on. A scroll that stops short of the end reports nothing, so
    // the flag keeps the value the last scroll left.
    if (lazyScrollState.isScrollInProgress || !lazyScrollState.canScrollForward) {
      onToggleAutoScroll(!lazyScrollState.canScrollForward)
    }
  }
  val background = JewelTheme.globalColors.panelBackground
  Box(modifier) {
    LazyColumn(
      Modifier.fillMaxWidth()
        .verticalScrollScrim(rememberScrollbarAdapter(lazyScrollState), background, enabled = true),
      state = lazyScrollState,
      contentPadding = StudioBotComposeUi.Timeline.History.contentPadding,
      verticalArrangement =
        Arrangement.spacedBy(StudioBotComposeUi.Timeline.History.messageGapHeight),
    ) {
      // Keys join conversationId with the message's class name, so a query and its response in the
      // same conversation get different keys. Lazy list keys must be unique, so each conversation
      // holds at most one message of each class.
      itemsIndexed(messages, key = { _, it -> "${it.conversationId}.${it::class.simpleName}" }) {
        _,
        message ->
        when (message) {
          is TimelineMessage.UserQuery -> UserQuery(message, copyPasteManager, onUserMessageAction)
          is TimelineMessage.BotResponse ->
            BotResponse(message, studioBotFlags, projectProvider, onShowActions, onDisposeActions)
        }
      }
      // Queued prompts follow the messages and are keyed by their own id.
      itemsIndexed(queuedPrompts, key = { _, it -> it.id }) { _, queued ->
        QueuedPrompt(queued, onRemoveFromQueue, onSendFromQueue)
      }
    }
  }
}

/**
 * Draws one user query in a rounded bubble with copy, edit, regenerate and delete buttons. While
 * editing, the text is swapped for an inline text field.
 */
@Composable
private fun UserQuery(
  message: TimelineMessage.UserQuery,
  copyPasteManager: CopyPasteManager,
  onUserMessageAction: (UserMessageAction) -> Unit,
) {
  val style = StudioBotComposeUi.Timeline.History.Message.UserQuestion
  // The flag is keyed by conversationId, so it stays with this query rather than with its slot in
  // the list.
  var editing by rememberSaveable(message.conversationId) { mutableStateOf(false) }
  Column(
    Modifier.fillMaxWidth()
      .background(style.background, RoundedCornerShape(style.cornerRadius))
      .padding(style.padding),
    verticalArrangement = Arrangement.spacedBy(4.dp),
  ) {
    if (editing) {
      // The draft starts from the current message text each time editing opens, because remember
      // is dropped when the field leaves composition.
      var text by remember { mutableStateOf(message.text) }
      BasicTextField(
        text,
        { text = it },
        Modifier.fillMaxWidth().onPreviewKeyEvent { event ->
          val send =
            event.type == KeyEventType.KeyDown && event.key == Key.Enter && !event.isShiftPressed
          // Enter without Shift sends the edit. Shift+Enter is not a send, so it reaches the field
          // and inserts a newline. A blank draft is not sent, and the field stays open.
          if (send && text.isNotBlank()) {
            editing = false
            onUserMessageAction(UserMessageAction.Edit(message.conversationId, text.trim()))
          }
          // Escape closes the field without sending and drops the draft.
          if (event.key == Key.Escape) editing = false
          // Returning send consumes every plain Enter, so it never inserts a newline, even when a
          // blank draft is not sent. Escape and all other keys pass on to the field.
          send
        },
        textStyle = JewelTheme.defaultTextStyle,
        cursorBrush = SolidColor(JewelTheme.globalColors.text.normal),
      )
    } else {
      SelectionContainer { Text(message.text) }
    }
    Row(Modifier.align(Alignment.End), horizontalArrangement = Arrangement.spacedBy(2.dp)) {
      IconActionButton(AllIconsKeys.Actions.Copy, "Copy", {
        copyPasteManager.setContents(StringSelection(message.text))
      })
      // Edit toggles, so a second click closes the field the same way Escape does.
      IconActionButton(AllIconsKeys.Actions.Edit, "Edit", { editing = !editing })
      IconActionButton(AllIconsKeys.Actions.Rollback, "Regenerate", {
        onUserMessageAction(UserMessageAction.Regenerate(message.conversationId))
      })
      IconActionButton(AllIconsKeys.General.Delete, "Delete", {
        onUserMessageAction(UserMessageAction.Delete(message.conversationId))
      })
    }
  }
}

/**
 * Draws a bot response chunk by chunk inside one SelectionContainer, so text can be selected
 * across chunks.
 */
@Composable
private fun BotResponse(
  response: TimelineMessage.BotResponse,
  studioBotFlags: StudioBotFlags,
  projectProvider: ProjectProvider,
  onShowActions: (List<ChunkAction>) -> Unit,
  onDisposeActions: (List<ChunkAction>) -> Unit,
) {
  val message = response.message
  SelectionContainer {
    Column(
      Modifier.fillMaxWidth().padding(StudioBotComposeUi.Timeline.History.Message.columnPadding),
      verticalArrangement =
        Arrangement.spacedBy(StudioBotComposeUi.Timeline.History.Message.chunksGapHeight),
    ) {
      // Each chunk gets a ChunkWithIndex tag remembered by its index, so the same tag is reused
      // across recompositions while chunks stream in.
      message.chunks.forEachIndexed { index, chunk ->
        ChunkRenderer(
          message,
          chunk,
          remember(index) { ChunkWithIndex(index) },
          studioBotFlags,
          projectProvider,
          onShowActions,
          onDisposeActions,
        )
      }
      // The thinking placeholder shows only while the response is streaming and before its first
      // chunk arrives.
      if (response.isStreaming && message.chunks.isEmpty()) {
        InfoText(SmlBundle.message("sml.studiobot.timeline.agent.thinking"))
      }
    }
  }
}

/**
 * Draws one row per waiting prompt. The text is cut to two lines and takes the width the send-now
 * and remove buttons leave.
 */
@Composable
private fun QueuedPrompt(
  queued: QueuedMessage,
  onRemoveFromQueue: (QueuedMessage) -> Unit,
  onSendFromQueue: (QueuedMessage) -> Unit,
) {
  Row(
    Modifier.fillMaxWidth().testTag("chat.timeline.content.history.queued"),
    verticalAlignment = Alignment.CenterVertically,
    horizontalArrangement = Arrangement.spacedBy(4.dp),
  ) {
    InfoText(queued.text, Modifier.weight(1f), maxLines = 2)
    IconActionButton(AllIconsKeys.Actions.RunToCursor, "Send now", { onSendFromQueue(queued) })
    IconActionButton(AllIconsKeys.Actions.Cancel, "Remove", { onRemoveFromQueue(queued) })
  }
}
