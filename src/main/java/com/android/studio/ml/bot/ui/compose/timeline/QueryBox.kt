/*
 * Lays out the chat query box as a bordered column with three parts: chips for the files attached
 * as context, the query text area, and a toolbar with attach, the mode picker, Stop and Send. The
 * text lives in the text field state owned by the QueryBoxController. Both the Enter key and the
 * Send button call onSubmitClick, and only while the text is not blank, a submit callback exists
 * and no tool call waits for approval. The mode picker reads and sets the conversation mode
 * through the timeline controller taken from the composition local. Stop cancels through the
 * callback carried by the running query state.
 */
package com.android.studio.ml.bot.ui.compose.timeline

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.rememberScrollState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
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
import com.android.studio.ml.bot.ResponseMode
import com.android.studio.ml.bot.ui.NavDestination
import com.android.studio.ml.bot.ui.compose.StudioBotComposeUi
import com.android.studio.ml.bot.ui.compose.components.ProjectProvider
import com.android.studio.ml.bot.ui.compose.components.UndecoratedTextArea
import com.android.studio.ml.bot.ui.compose.timeline.agent.experimental.changesdrawer.AgentChangesDrawerState
import com.android.studio.ml.bot.ui.compose.timeline.context.ContextDrawerState
import com.android.studio.ml.bot.ui.compose.timeline.querybox.ModePicker
import com.android.studio.ml.bot.ui.compose.timeline.querybox.QueryBoxController
import org.jetbrains.jewel.foundation.theme.JewelTheme
import org.jetbrains.jewel.ui.component.DefaultButton
import org.jetbrains.jewel.ui.component.IconActionButton
import org.jetbrains.jewel.ui.component.InfoText
import org.jetbrains.jewel.ui.component.OutlinedButton
import org.jetbrains.jewel.ui.component.Text
import org.jetbrains.jewel.ui.component.Tooltip
import org.jetbrains.jewel.ui.icons.AllIconsKeys
import org.jetbrains.jewel.ui.theme.textAreaStyle

/**
 * The query box of the [timeline]: the files of [contextDrawerState] (a click detaches one), the
 * query text of [queryBoxController] (Enter sends it with [onSubmitClick], Shift+Enter breaks the
 * line), the attach button ([onAttachClick]), the mode picker while [canChangeMode], and Send, or
 * Stop while [queryState] runs. Nothing is sent while a tool call waits for the user's approval
 * ([isToolCallPendingApproval]) or while the callbacks are null.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun QueryBox(
  timeline: NavDestination.Timeline,
  queryBoxController: QueryBoxController,
  contextDrawerState: ContextDrawerState,
  agentChangesDrawerState: AgentChangesDrawerState?,
  responseMode: ResponseMode,
  focusRequester: FocusRequester,
  onSubmitClick: (() -> Unit)?,
  onAttachClick: (() -> Unit)?,
  queryState: CancellableQueryState,
  projectProvider: ProjectProvider,
  productBranding: ChatBrandingProvider,
  modifier: Modifier = Modifier,
  canChangeMode: Boolean = true,
  isToolCallPendingApproval: Boolean = false,
) {
  val style = StudioBotComposeUi.Timeline.QueryBox
  // One flag guards both ways of sending, Enter and the Send button. A null submit callback or a
  // pending approval turns both off.
  val canSubmit = onSubmitClick != null && !isToolCallPendingApproval
  val textFieldState = queryBoxController.queryBoxState.textFieldState
  Column(
    modifier
      .background(style.background, RoundedCornerShape(style.cornerSize))
      .border(style.borderWidth, style.borderColor, RoundedCornerShape(style.cornerSize))
      .padding(8.dp)
      .testTag("chat.timeline.content.queryBox"),
    verticalArrangement = Arrangement.spacedBy(style.textToolbarGapHeight),
  ) {
    // The chip row is composed only when files exist, so an empty list adds no extra spaced gap to
    // the column.
    if (contextDrawerState.files.isNotEmpty()) {
      FlowRow(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
        for (file in contextDrawerState.files) {
          // A click calls remove on contextDrawerState.files with that file. No callback is passed
          // out to the caller.
          Text(
            file.name,
            Modifier.background(style.chipColor, RoundedCornerShape(6.dp))
              .clickable { contextDrawerState.files.remove(file) }
              .padding(horizontal = 6.dp, vertical = 2.dp),
          )
        }
      }
    }
    // The height follows the text between the style's minimum and maximum. Past the maximum, the
    // remembered scroll state scrolls the text. focusRequester lets callers move focus here.
    UndecoratedTextArea(
      textFieldState,
      Modifier.fillMaxWidth()
        .heightIn(min = style.minTextAreaHeight, max = style.maxTextAreaHeight)
        .focusRequester(focusRequester)
        .testTag("chat.timeline.content.queryBox.text")
        .onPreviewKeyEvent { event ->
          val isSend =
            event.type == KeyEventType.KeyDown && event.key == Key.Enter && !event.isShiftPressed
          // A key-down Enter without Shift is consumed even when sending is blocked or the text is
          // blank, so a plain Enter never inserts a line break. Shift+Enter and key-up events
          // return false and reach the text area normally.
          if (isSend && canSubmit && textFieldState.text.isNotBlank()) onSubmitClick?.invoke()
          isSend
        },
      style = JewelTheme.textAreaStyle,
      placeholder = {
        InfoText(
          SmlBundle.message(
            if (isToolCallPendingApproval) "sml.studiobot.timeline.query.waitingForApproval"
            else "sml.studiobot.timeline.query.placeholder"
          )
        )
      },
      scrollState = rememberScrollState(),
    )
    Row(
      verticalAlignment = Alignment.CenterVertically,
      horizontalArrangement = Arrangement.spacedBy(6.dp),
    ) {
      // Attach stays visible but disabled while onAttachClick is null.
      IconActionButton(
        AllIconsKeys.General.Add,
        SmlBundle.message("sml.studiobot.timeline.query.attach"),
        { onAttachClick?.invoke() },
        enabled = onAttachClick != null,
      )
      val controller = LocalComposeTimelineController.current
      // The picker appears only with a timeline controller and agent response mode. When
      // canChangeMode is false, it still shows the current mode but ignores selections.
      if (controller != null && responseMode == ResponseMode.Agent) {
        ModePicker(
          controller.conversationMode,
          { if (canChangeMode) controller.setConversationMode(it) },
          controller.studioBotFlags,
        )
      }
      Spacer(Modifier.weight(1f))
      // While a query runs, Stop is shown before Send rather than replacing it. The cast matches
      // the check just made on the same parameter.
      val isRunning = queryState is CancellableQueryState.Running
      if (isRunning) {
        OutlinedButton(
          { (queryState as CancellableQueryState.Running).cancel() },
          Modifier.testTag("chat.timeline.content.queryBox.stop"),
          style = rememberStopButtonStyle(),
        ) {
          Text(SmlBundle.message("sml.studiobot.timeline.query.stopQuery"))
        }
      }
      // derivedStateOf recomposes the button only when blankness flips, not on every keystroke.
      // Keying remember on textFieldState builds a fresh derivation for a new state.
      val hasText by
        remember(textFieldState) { derivedStateOf { textFieldState.text.isNotBlank() } }
      // The tooltip names the submit key, ⏎ on macOS and Enter elsewhere.
      Tooltip({ Text(getSubmitHotkeyText()) }) {
        DefaultButton(
          { onSubmitClick?.invoke() },
          Modifier.testTag("chat.timeline.content.queryBox.send"),
          enabled = canSubmit && hasText,
          style = rememberSendButtonStyle(),
        ) {
          Text(SmlBundle.message("sml.studiobot.timeline.query.submitButton.text"))
        }
      }
    }
  }
}
