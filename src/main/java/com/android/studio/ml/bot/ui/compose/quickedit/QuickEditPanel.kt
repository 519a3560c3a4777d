/*
 * Renders the quick edit window from a QuickEditController: it collects the controller's state
 * flows, shows a query text area with a stop icon, and shows a model picker beside one action area
 * chosen from that state. Every button calls back into the controller (submitQuery, forceStop,
 * accept, openConversationInChatWindow), and size changes call requestUpdate. Two effects tie the
 * query text to the state: typing clears status messages, and a task that completes with no error
 * or continue-in-chat message empties the query.
 */
package com.android.studio.ml.bot.ui.compose.quickedit

import androidx.compose.foundation.TooltipPlacement
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.dp

import com.android.studio.ml.SmlBundle
import com.android.studio.ml.bot.ui.compose.StudioBotComposeUi
import com.android.studio.ml.bot.ui.compose.components.UndecoratedTextArea
import com.android.studio.ml.bot.ui.compose.timeline.getSubmitHotkeyText
import com.android.studio.ml.bot.ui.compose.timeline.rememberSendButtonStyle
import com.android.studio.ml.bot.ui.compose.timeline.rememberStopButtonStyle
import com.google.studiobot.ui.trajectory.ModelPicker
import com.intellij.openapi.application.ApplicationManager

import icons.SmlIconsCompose

import kotlinx.coroutines.delay

import org.jetbrains.jewel.foundation.theme.JewelTheme
import org.jetbrains.jewel.ui.component.CircularProgressIndicator
import org.jetbrains.jewel.ui.component.DefaultButton
import org.jetbrains.jewel.ui.component.Icon
import org.jetbrains.jewel.ui.component.IconButton
import org.jetbrains.jewel.ui.component.OutlinedButton
import org.jetbrains.jewel.ui.component.Text
import org.jetbrains.jewel.ui.component.Tooltip
import org.jetbrains.jewel.ui.icons.AllIconsKeys
import org.jetbrains.jewel.ui.theme.textAreaStyle

/**
 * Shared by every tooltip in this file; the negative y offset lifts the tooltip 40 dp from the
 * hovered component's top-center anchor.
 */
private val aboveComponentTooltipPlacement =
  TooltipPlacement.ComponentRect(
    anchor = Alignment.TopCenter,
    alignment = Alignment.BottomCenter,
    offset = DpOffset(0.dp, -40.dp),
  )

/** Composable content of the quick edit window. */
@Composable
internal fun QuickEditPanel(controller: QuickEditController) {
  // Each collectAsState recomposes the panel when its flow emits, so the chain of panels below
  // always reflects the latest controller state.
  val isGenerating by controller.isGenerating.collectAsState()
  val isTaskCompleted by controller.isTaskCompleted.collectAsState()
  val hasChanges by controller.hasChanges.collectAsState()
  val errorMessage by controller.errorMessage.collectAsState()
  val continueInChat by controller.continueInChat.collectAsState()
  // A plain reference rather than collected state; its text field state is read directly where
  // needed.
  val queryBoxController = controller.queryBoxController
  val modelPickerState by controller.modelPickerController.uiState.collectAsState()

  val focusRequester = remember { FocusRequester() }
  // Keyed on Unit, so it runs once when the panel enters composition; the requester is attached to
  // the text area below, which is what receives focus.
  LaunchedEffect(Unit) {
    if (!ApplicationManager.getApplication().isUnitTestMode) {
      // Wait briefly before requesting focus, except in unit tests
      delay(50)
    }
    focusRequester.requestFocus()
  }

  // Keyed only on isTaskCompleted, so a later change to errorMessage or continueInChat alone does
  // not rerun it; those two are read as they stood in this composition.
  LaunchedEffect(isTaskCompleted) {
    if (isTaskCompleted && errorMessage.isNullOrBlank() && continueInChat.isNullOrBlank()) {
      queryBoxController.setQuery("")
    }
  }

  // We need to clean up the error and other status messages if user starts typing their query
  val queryText = queryBoxController.queryBoxState.textFieldState.text
  LaunchedEffect(queryText) {
    if (queryText.isNotEmpty()) {
      controller.clearStatus()
    }
  }

  // Read at call time through a function reference; it needs non-blank text, a model picker button
  // label and no generation in progress, for example "   " with a model chosen still returns
  // false.
  fun canSubmitQuery() =
    queryBoxController.queryBoxState.textFieldState.text.isNotBlank() &&
      modelPickerState.buttonLabel != null &&
      !isGenerating

  // Fixed at 600 dp wide; the outer vertical padding sits outside the background and border, which
  // share one 8 dp rounded shape, and the inner 8 dp padding sits inside them.
  Column(
    modifier =
      Modifier.padding(vertical = 6.dp)
        .width(600.dp)
        .onSizeChanged { controller.requestUpdate() }
        .background(
          StudioBotComposeUi.Timeline.QueryBox.background,
          RoundedCornerShape(8.dp),
        )
        .border(
          StudioBotComposeUi.Timeline.QueryBox.borderWidth,
          StudioBotComposeUi.Timeline.QueryBox.borderColor,
          RoundedCornerShape(8.dp),
        )
        .padding(8.dp)
  ) {
    Box {
      val textFieldState = queryBoxController.queryBoxState.textFieldState
      // Height grows from 40 dp up to 200 dp and then scrolls; the 28 dp end padding keeps text
      // clear of the 24 dp stop icon drawn at the top end, and the field is read-only while
      // generating.
      UndecoratedTextArea(
        textFieldState,
        modifier =
          Modifier.fillMaxWidth()
            .onSizeChanged { controller.requestUpdate() }
            .heightIn(min = 40.dp, max = 200.dp)
            .padding(end = 28.dp)
            .testTag(TestTag.QueryBoxTextArea)
            .focusRequester(focusRequester)
            .then(getSystemEditorKeyOverrideModifier(controller, ::canSubmitQuery)),
        readOnly = isGenerating,
        style = JewelTheme.textAreaStyle,
        placeholder = {},
        scrollState = rememberScrollState(),
      )

      // Shown in every state, so a click calls forceStop even when nothing is generating.
      IconButton(
        onClick = { controller.forceStop() },
        modifier =
          Modifier.align(Alignment.TopEnd)
            .size(24.dp),
      ) { Icon(AllIconsKeys.Actions.Suspend, contentDescription = "Stop") }
    }

    Row(
      modifier = Modifier.fillMaxWidth(),
      horizontalArrangement = Arrangement.Start,
      verticalAlignment = Alignment.CenterVertically,
    ) {
      // Picker events go straight to the model picker controller, whose ui state feeds both this
      // picker and canSubmitQuery.
      ModelPicker(state = modelPickerState, onEvent = { controller.modelPickerController.handleEvent(it) })
      Spacer(Modifier.size(32.dp))
      // The weight takes all width left after the picker and the 32 dp spacer, and End arrangement
      // pushes the chosen action panel to the right edge.
      Row(
        modifier = Modifier.weight(1f),
        horizontalArrangement = Arrangement.End,
        verticalAlignment = Alignment.CenterVertically,
      ) {
        // Checked in priority order, so an error during generation shows ErrorPanel with its
        // progress row rather than ProgressPanel, and changes still generating fall through to the
        // completed or progress case. The !! re-reads the delegated property, because Kotlin
        // cannot smart-cast it after the null check.
        if (continueInChat != null) {
          ContinueInChatPanel(continueInChat!!, isGenerating, controller)
        } else if (errorMessage != null) {
          ErrorPanel(errorMessage!!, isGenerating, controller, ::canSubmitQuery)
        } else if (hasChanges && !isGenerating) {
          HasChangesPanel(controller)
        } else if (isTaskCompleted) {
          TaskCompletedPanel(controller, ::canSubmitQuery)
        } else if (isGenerating) {
          ProgressPanel(controller)
        } else {
          SubmitButton(controller, ::canSubmitQuery)
        }
      }
    }
  }
}

@Composable
private fun SubmitButton(controller: QuickEditController, canSubmitQuery: () -> Boolean) {
  // Only the tooltip carries the hotkey hint, in the info color; the button face shows the bare
  // label.
  val submitButtonText = buildAnnotatedString {
    append(SmlBundle.message("sml.studiobot.timeline.query.submitButton.text"))
    append(" ")
    withStyle(SpanStyle(color = JewelTheme.globalColors.text.info)) { append(getSubmitHotkeyText()) }
  }
  Tooltip(
    tooltip = { Text(submitButtonText) },
    tooltipPlacement = aboveComponentTooltipPlacement,
  ) {
    // enabled is evaluated while this button composes, and the query text it reads is snapshot
    // state, so edits recompose it and update the enabled state.
    DefaultButton(
      onClick = { controller.submitQuery() },
      modifier =
        Modifier.testTag(TestTag.SubmitButton).pointerHoverIcon(PointerIcon.Default),
      enabled = canSubmitQuery(),
      style = rememberSendButtonStyle(),
    ) { Text(SmlBundle.message("sml.studiobot.timeline.query.submitButton.text")) }
  }
}

@Composable
private fun StopButton(controller: QuickEditController) {
  // The "Esc" suffix is a literal hint in the tooltip only; this button itself just calls
  // forceStop.
  val stopButtonText = buildAnnotatedString {
    append(SmlBundle.message("sml.studiobot.timeline.query.stopQuery"))
    append(" ")
    withStyle(SpanStyle(color = JewelTheme.globalColors.text.info)) { append("Esc") }
  }
  Tooltip(tooltip = { Text(stopButtonText) }, tooltipPlacement = aboveComponentTooltipPlacement) {
    DefaultButton(
      onClick = { controller.forceStop() },
      modifier =
        Modifier.testTag(TestTag.StopButton)
          .pointerHoverIcon(PointerIcon.Default),
      style = rememberStopButtonStyle(),
    ) { Text(SmlBundle.message("sml.studiobot.timeline.query.stopQuery")) }
  }
}

@Composable
private fun ContinueInChatPanel(
  continueInChat: String,
  isGenerating: Boolean,
  controller: QuickEditController,
) {
  // The message gets weight without fill, so it shrinks and ellipsizes to one line while the icon
  // and buttons keep their size; the tooltip shows the full text.
  Row(
    modifier = Modifier.padding(end = 8.dp),
    verticalAlignment = Alignment.CenterVertically,
  ) {
    Icon(key = SmlIconsCompose.warning, contentDescription = null, modifier = Modifier.size(16.dp))
    Spacer(Modifier.width(8.dp))
    Tooltip(
      tooltip = { Text(continueInChat) },
      modifier = Modifier.weight(1f, fill = false),
      tooltipPlacement = aboveComponentTooltipPlacement,
    ) {
      Text(
        continueInChat,
        color = JewelTheme.globalColors.text.warning,
        overflow = TextOverflow.Ellipsis,
        maxLines = 1,
        style = JewelTheme.defaultTextStyle,
      )
    }
    Spacer(Modifier.width(8.dp))
    OutlinedButton(
      onClick = { controller.openConversationInChatWindow() },
      modifier = Modifier.height(24.dp),
    ) {
      Text(text = SmlBundle.message("sml.quickedit.continuechat.button"))
    }
    // A stop button is added only while generating, since the continue-in-chat state can coexist
    // with an active generation.
    if (isGenerating) {
      Spacer(Modifier.width(8.dp))
      StopButton(controller)
    }
  }
}

@Composable
private fun TaskCompletedPanel(
  controller: QuickEditController,
  canSubmitQuery: () -> Boolean,
) {
  // No wrapping Row, so these elements are emitted straight into the caller's End-arranged row,
  // with a submit button offered for a follow-up query.
  Text(
    SmlBundle.message("sml.studiobot.timeline.plan.step.status.completed"),
    modifier = Modifier.padding(end = 8.dp),
    style = JewelTheme.defaultTextStyle,
  )
  OutlinedButton(
    onClick = { controller.openConversationInChatWindow() },
    modifier = Modifier.height(24.dp)
  ) { Text(SmlBundle.message("sml.quickedit.continuechat.button")) }
  Spacer(Modifier.width(8.dp))
  SubmitButton(controller, canSubmitQuery)
}

@Composable
private fun ProgressPanel(controller: QuickEditController) {
  // Only the indicator and status text are grouped; the spacer, continue button and stop button
  // that follow are emitted into whichever layout called this panel.
  Row(
    modifier = Modifier.padding(end = 8.dp),
    verticalAlignment = Alignment.CenterVertically,
  ) {
    CircularProgressIndicator(Modifier.size(16.dp))
    Spacer(Modifier.width(8.dp))
    Text(
      SmlBundle.message("sml.studiobot.timeline.plan.step.status.working"),
      style = JewelTheme.defaultTextStyle,
    )
  }
  Spacer(Modifier.width(8.dp))
  OutlinedButton(onClick = { controller.openConversationInChatWindow() }, modifier = Modifier.height(24.dp)) {
    Text(SmlBundle.message("sml.quickedit.continuechat.button"))
  }
  Spacer(Modifier.width(8.dp))
  StopButton(controller)
}

@Composable
private fun HasChangesPanel(controller: QuickEditController) {
  Row(
    modifier = Modifier.padding(end = 8.dp),
    verticalAlignment = Alignment.CenterVertically,
  ) {
    // Undo is wired to forceStop, the same controller call the stop buttons use, while Accept
    // calls accept.
    OutlinedButton(onClick = { controller.forceStop() }, modifier = Modifier.height(24.dp)) {
      Text(text = SmlBundle.message("sml.quickedit.undo.button"))
    }
    Spacer(Modifier.width(8.dp))
    DefaultButton(onClick = { controller.accept() }, modifier = Modifier.height(24.dp)) {
      Text(text = SmlBundle.message("sml.quickedit.accept.button"))
    }
    Spacer(Modifier.width(8.dp))
    OutlinedButton(onClick = { controller.openConversationInChatWindow() }, modifier = Modifier.height(24.dp)) {
      Text(SmlBundle.message("sml.quickedit.continuechat.button"))
    }
  }
}

@Composable
private fun ErrorPanel(
  errorMessage: String,
  isGenerating: Boolean,
  controller: QuickEditController,
  canSubmitQuery: () -> Boolean,
) {
  // Mirrors the continue-in-chat layout with the error icon and error color; while generating it
  // nests ProgressPanel inside this row, otherwise it offers continue-in-chat and a submit button
  // to retry.
  Row(
    modifier = Modifier.padding(end = 8.dp),
    verticalAlignment = Alignment.CenterVertically,
  ) {
    Icon(key = SmlIconsCompose.error, contentDescription = null, modifier = Modifier.size(16.dp))
    Spacer(Modifier.width(8.dp))
    Tooltip(
      tooltip = { Text(errorMessage) },
      modifier = Modifier.weight(1f, fill = false),
      tooltipPlacement = aboveComponentTooltipPlacement,
    ) {
      Text(
        errorMessage,
        color = JewelTheme.globalColors.text.error,
        overflow = TextOverflow.Ellipsis,
        maxLines = 1,
        style = JewelTheme.defaultTextStyle,
      )
    }
    Spacer(Modifier.width(8.dp))
    if (isGenerating) {
      ProgressPanel(controller)
    } else {
      OutlinedButton(onClick = { controller.openConversationInChatWindow() }, modifier = Modifier.height(24.dp)) {
        Text(SmlBundle.message("sml.quickedit.continuechat.button"))
      }
      Spacer(Modifier.width(8.dp))
      SubmitButton(controller, canSubmitQuery)
    }
  }
}

/**
 * Fixed tag strings that UI tests use to find the text area and the submit and stop buttons;
 * renaming one means updating the tests that look it up.
 */
private object TestTag {
  const val QueryBoxTextArea = "chat.timeline.content.queryBox.textArea"
  const val SubmitButton = "chat.timeline.content.queryBox.actionsBar.submitButton"
  const val StopButton = "chat.timeline.content.queryBox.actionsBar.stopButton"
}
