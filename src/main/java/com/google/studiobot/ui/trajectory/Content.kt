/*
 * Draws the trajectory timeline. Content merges the main timeline items with the steer items,
 * shows EmptyState when both lists are empty, and otherwise lays the items out in a lazy column
 * that scrolls to the last item as items arrive. TimelineItem picks a renderer for each item by
 * its subtype. Tool calls are offered first to the ToolPresenterStore and fall back to
 * DefaultToolCall. Most user actions go up through the single onEvent callback, but AskUser
 * answers through the request's own submitRequest and the empty state's samples go through
 * onQueryInLine.
 */
package com.google.studiobot.ui.trajectory

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.input.rememberTextFieldState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.toComposeImageBitmap
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isShiftPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.android.studio.ml.bot.ui.compose.StudioBotComposeUi
import com.android.studio.ml.bot.ui.compose.components.KnownIcon
import com.google.studiobot.agentsdk.trajectory.Severity
import com.google.studiobot.agentsdk.trajectory.StepStatus
import com.google.studiobot.datamodel.tools.Response
import com.google.studiobot.ui.MarkdownUiState
import com.google.studiobot.ui.PermissionsApprovalEvent
import com.google.studiobot.ui.PermissionsApprovalUiState
import com.google.studiobot.ui.TimelineItemUiState
import com.google.studiobot.ui.TrajectoryEvent
import com.google.studiobot.ui.TrajectoryUiState
import com.google.studiobot.ui.UserRequestUiState
import com.google.studiobot.ui.UserRequestUiState.AskUserUiState.UiStateQuestionType
import com.google.studiobot.ui.V2Bundle
import com.google.studiobot.ui.api.ToolPresenterStore
import com.google.studiobot.ui.components.BotCircularProgressIndicator
import com.google.studiobot.ui.components.markdown.V2CustomMarkdownBlockRenderer
import org.jetbrains.jewel.foundation.theme.JewelTheme
import org.jetbrains.jewel.markdown.Markdown
import org.jetbrains.jewel.markdown.rendering.MarkdownStyling
import org.jetbrains.jewel.ui.component.DefaultButton
import org.jetbrains.jewel.ui.component.Icon
import org.jetbrains.jewel.ui.component.IconButton
import org.jetbrains.jewel.ui.component.InlineErrorBanner
import org.jetbrains.jewel.ui.component.InlineInformationBanner
import org.jetbrains.jewel.ui.component.InlineWarningBanner
import org.jetbrains.jewel.ui.component.Link
import org.jetbrains.jewel.ui.component.OutlinedButton
import org.jetbrains.jewel.ui.component.Text
import org.jetbrains.jewel.ui.component.VerticallyScrollableContainer
import org.jetbrains.jewel.ui.icons.AllIconsKeys

/**
 * The scrollable timeline of the selected conversation; it follows the newest item while the
 * answer streams in. An empty conversation shows a greeting with sample queries, which
 * [onQueryInLine] submits.
 */
@Composable
internal fun Content(
  state: TrajectoryUiState.Timeline,
  toolPresenterStore: ToolPresenterStore,
  onQueryInLine: (String) -> Unit,
  onEvent: (TrajectoryEvent) -> Unit,
  modifier: Modifier = Modifier,
) {
  val timeline = state.timelineState
  // Steer items always follow the main items, so any index below timelineItems.size belongs to the
  // main list; the key function below relies on that order.
  val items = timeline.timelineItems + timeline.steerItems
  // Returning here on an empty list also guarantees that items.last() in the effect below has an
  // element.
  if (items.isEmpty()) {
    EmptyState(onQueryInLine, modifier)
    return
  }
  val listState = rememberLazyListState()
  // The effect restarts when the count changes or when the last item stops being equal to its
  // previous value, so the list scrolls both when an item is added and when the last one is
  // replaced, e.g. by a longer streamed answer.
  LaunchedEffect(items.size, items.last()) { listState.animateScrollToItem(items.lastIndex) }
  // The container and the LazyColumn share listState, so the scrollbar follows the same position
  // that the effect animates.
  VerticallyScrollableContainer(listState, modifier.fillMaxWidth()) {
    LazyColumn(
      Modifier.fillMaxSize().testTag("trajectory.timeline.content"),
      state = listState,
      contentPadding = PaddingValues(12.dp),
      verticalArrangement = Arrangement.spacedBy(8.dp),
      horizontalAlignment = Alignment.CenterHorizontally,
    ) {
      // Steer messages may repeat a step id of the main items, so their keys get a prefix.
      items(
        items.size,
        key = { i ->
          if (i < timeline.timelineItems.size) items[i].key else "steer_${items[i].key}"
        },
      ) { i ->
        Box(Modifier.widthIn(max = StudioBotComposeUi.Timeline.maxWidth).fillMaxWidth()) {
          // The enclosing Box caps each item at the timeline's maximum width, and the column's
          // horizontal alignment centers narrower boxes on wide panels.
          TimelineItem(items[i], toolPresenterStore, onEvent)
        }
      }
    }
  }
}

/**
 * Shows a centered greeting with two sample queries. Clicking a sample passes its localized text,
 * not its bundle key, to onQueryInLine.
 */
@Composable
private fun EmptyState(onQueryInLine: (String) -> Unit, modifier: Modifier) {
  Column(
    modifier.fillMaxSize().padding(24.dp).testTag("trajectory.timeline.empty"),
    verticalArrangement = Arrangement.Center,
    horizontalAlignment = Alignment.CenterHorizontally,
  ) {
    Text(V2Bundle.message("sml.studiobot.v2.trajectory.empty.title"), fontWeight = FontWeight.Bold)
    Spacer(Modifier.size(8.dp))
    listOf("sml.studiobot.v2.trajectory.empty.sample1", "sml.studiobot.v2.trajectory.empty.sample2")
      .map { V2Bundle.message(it) }
      .forEach { sample -> Link(sample, onClick = { onQueryInLine(sample) }) }
  }
}

/**
 * Picks a renderer by the item's subtype. Tool calls, footers and generic items are laid out
 * inline here instead of in helpers of their own.
 */
@Composable
private fun TimelineItem(
  item: TimelineItemUiState,
  toolPresenterStore: ToolPresenterStore,
  onEvent: (TrajectoryEvent) -> Unit,
) {
  when (item) {
    is TimelineItemUiState.UserQuery -> UserQuery(item, onEvent)
    is TimelineItemUiState.ModelResponse -> ModelResponse(item, onEvent)
    is TimelineItemUiState.ToolCall ->
      Column(Modifier.fillMaxWidth()) {
        // Render returns false when no presenter handled the call, and only in that case is the
        // default card drawn; a pending user request is shown below the card in both cases.
        if (!toolPresenterStore.Render(item)) DefaultToolCall(item)
        item.userRequest?.let { UserRequest(it, item, onEvent) }
      }
    is TimelineItemUiState.UserLog -> UserLog(item, onEvent)
    is TimelineItemUiState.ModelFooter ->
      Row(verticalAlignment = Alignment.CenterVertically) {
        // The spinner appears only while the answer is generating; after that the footer shows
        // just its text in the info color.
        if (item.isGenerating) {
          BotCircularProgressIndicator()
          Spacer(Modifier.width(4.dp))
        }
        Text(item.text, color = JewelTheme.globalColors.text.info)
      }
    is TimelineItemUiState.Generic ->
      Column {
        Text(item.title, fontWeight = FontWeight.Bold)
        Text(item.text)
      }
  }
}

/** Markdown of a message; code blocks get a copy button that sends [TrajectoryEvent.CopyCode]. */
@Composable
internal fun MarkdownText(
  state: MarkdownUiState,
  onEvent: (TrajectoryEvent) -> Unit,
  modifier: Modifier = Modifier,
) {
  // The styling is read on every composition. The renderer is remembered on both the styling and
  // onEvent, so a new callback rebuilds the renderer instead of leaving a stale one behind the
  // copy button.
  val styling = MarkdownStyling.default()
  val renderer =
    remember(styling, onEvent) {
      // Only the code is forwarded; the second value that onCopyCode supplies is dropped.
      V2CustomMarkdownBlockRenderer(
        styling,
        onCopyCode = { code, _ -> onEvent(TrajectoryEvent.CopyCode(code)) },
      )
    }
  // The blocks are already parsed in the state. Link clicks go to the state's own onUrlClick, not
  // through onEvent.
  Markdown(
    state.blocks,
    state.markdown,
    modifier,
    onUrlClick = state.onUrlClick,
    markdownStyling = styling,
    blockRenderer = renderer,
  )
}

/**
 * Shows a user's query in a rounded box. When present, its references, attached images and plan
 * comments follow it, and an actionable query can be edited in place.
 */
@Composable
private fun UserQuery(item: TimelineItemUiState.UserQuery, onEvent: (TrajectoryEvent) -> Unit) {
  // Edit mode is keyed on item.key, so it resets when this slot shows a different query and
  // survives other recompositions.
  var isEditing by remember(item.key) { mutableStateOf(false) }
  val shape = RoundedCornerShape(StudioBotComposeUi.RoundedCornerBox.cornerSize)
  Column(
    Modifier.fillMaxWidth()
      .background(StudioBotComposeUi.RoundedCornerBox.background, shape)
      .border(
        StudioBotComposeUi.RoundedCornerBox.borderWidth,
        StudioBotComposeUi.RoundedCornerBox.border,
        shape,
      )
      .padding(StudioBotComposeUi.RoundedCornerBox.padding)
      .testTag("trajectory.timeline.userQuery"),
  ) {
    // Submitting leaves edit mode before it sends EditQuery. Cancelling only leaves edit mode, so
    // the original text is shown again.
    if (isEditing) {
      EditQueryField(
        item.text,
        onSubmit = {
          isEditing = false
          onEvent(TrajectoryEvent.EditQuery(it))
        },
        onCancel = { isEditing = false },
      )
    } else {
      Row(verticalAlignment = Alignment.Top) {
        Box(Modifier.weight(1f)) {
          // Parsed markdown is used when it exists; a query without it falls back to plain text.
          item.markdownUiState?.let { MarkdownText(it, onEvent) } ?: Text(item.text)
        }
        if (item.isActionable) {
          IconButton(
            onClick = { isEditing = true },
            Modifier.testTag("trajectory.timeline.editQuery"),
          ) {
            Icon(
              AllIconsKeys.Actions.Edit,
              V2Bundle.message("sml.studiobot.v2.trajectory.editQuery"),
            )
          }
        }
      }
    }
    if (item.references.isNotEmpty()) {
      Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
        // Each reference shows its icon and shortName; for example, a ToolReference shows its
        // toolName. Clicking a reference sends it to NavigateToReference.
        item.references.forEach { reference ->
          Row(
            Modifier.clickable {
              onEvent(TrajectoryEvent.NavigateToReference(reference.reference))
            },
            verticalAlignment = Alignment.CenterVertically,
          ) {
            KnownIcon(reference.reference.icon)
            Text(reference.reference.shortName, color = JewelTheme.globalColors.text.info)
          }
        }
      }
    }
    if (item.files.isNotEmpty()) {
      Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
        item.files.forEach { blob ->
          val bitmap =
            remember(blob) {
              runCatching {
                  org.jetbrains.skia.Image.makeFromEncoded(blob.readBytes()).toComposeImageBitmap()
                }
                .getOrNull()
            }
          val preview =
            Modifier.size(48.dp).clickable { onEvent(TrajectoryEvent.OpenImagePreview(blob)) }
          // An undecodable image falls back to a generic image icon of the same 48dp size that
          // still opens the preview.
          if (bitmap != null) {
            Image(bitmap, null, preview)
          } else {
            Icon(AllIconsKeys.FileTypes.Image, null, preview)
          }
        }
      }
    }
    // Each commented artifact gets a bold heading that names its file, followed by one
    // info-colored line per comment.
    item.markdownComments.forEach { comments ->
      Text(
        V2Bundle.message("sml.studiobot.v2.trajectory.planComments", comments.fileName),
        fontWeight = FontWeight.Bold,
      )
      comments.comments.forEach { Text(it, color = JewelTheme.globalColors.text.info) }
    }
  }
}

// Enter resubmits the edited query, Escape leaves it unchanged.
@Composable
private fun EditQueryField(text: String, onSubmit: (String) -> Unit, onCancel: () -> Unit) {
  // The field starts from the query's text. Because the state is remembered, later changes to text
  // don't reset what the user has typed.
  val fieldState = rememberTextFieldState(text)
  BasicTextField(
    fieldState,
    Modifier.fillMaxWidth()
      .onPreviewKeyEvent { event ->
        when {
          // Only key-down events are handled; key-up events are left unconsumed.
          event.type != KeyEventType.KeyDown -> false
          // Shift+Enter isn't consumed, so it reaches the field. Plain Enter is always consumed,
          // but blank text, e.g. only spaces, submits nothing and the editor stays open.
          event.key == Key.Enter && !event.isShiftPressed ->
            true.also { fieldState.text.toString().takeIf { it.isNotBlank() }?.let(onSubmit) }
          // Escape is consumed and only closes the editor; nothing is sent.
          event.key == Key.Escape -> true.also { onCancel() }
          else -> false
        }
      }
      .testTag("trajectory.timeline.editQuery.field"),
    textStyle = JewelTheme.defaultTextStyle.copy(color = JewelTheme.contentColor),
    cursorBrush = SolidColor(JewelTheme.contentColor),
  )
}

/**
 * Renders an optional collapsible thought above the response's markdown; either part may be
 * absent.
 */
@Composable
private fun ModelResponse(
  item: TimelineItemUiState.ModelResponse,
  onEvent: (TrajectoryEvent) -> Unit,
) {
  Column(Modifier.fillMaxWidth().testTag("trajectory.timeline.modelResponse")) {
    item.thoughtUiState?.let { thought ->
      // The user's own toggle wins over the expansion the state asks for.
      var isExpanded by
        remember(item.key, thought.isExpanded) { mutableStateOf(thought.isExpanded) }
      // A click flips only the local flag. When the state's isExpanded changes, remember starts
      // over from the new value.
      Row(
        Modifier.clickable { isExpanded = !isExpanded },
        verticalAlignment = Alignment.CenterVertically,
      ) {
        Icon(
          if (isExpanded) AllIconsKeys.General.ChevronDown else AllIconsKeys.General.ChevronRight,
          contentDescription = null,
        )
        Text(
          V2Bundle.message("sml.studiobot.v2.trajectory.thought"),
          color = JewelTheme.globalColors.text.info,
        )
      }
      if (isExpanded) {
        // The thought is indented 16dp to set it apart from the answer below it.
        MarkdownText(thought.markdownUiState, onEvent, Modifier.padding(start = 16.dp))
      }
    }
    item.markdownUiState?.let { MarkdownText(it, onEvent) }
  }
}

// The default card of a tool call: a status icon and the payload's text (the tool's name without
// a payload), then the payload's status note.
@Composable
private fun DefaultToolCall(item: TimelineItemUiState.ToolCall) {
  val payload = item.payload
  val text =
    when {
      payload == null -> item.toolCall
      item.status.isFinalState -> payload.completedDisplayText
      else -> payload.runningDisplayText
    }.ifBlank { item.toolCall }
  Column(Modifier.fillMaxWidth().testTag("trajectory.timeline.toolCall")) {
    ToolCallStatusRow(item.status, item.response, text)
    payload?.statusMessage?.let { Text(it, color = JewelTheme.globalColors.text.info) }
  }
}

/** A tool call's status icon (running, succeeded or failed) and [text]. */
@Composable
fun ToolCallStatusRow(status: StepStatus, response: Response, text: String) {
  Row(verticalAlignment = Alignment.CenterVertically) {
    // Success needs both DONE and a successful response. Any other final state, or DONE with a
    // failed response, shows the error icon.
    when {
      !status.isFinalState -> BotCircularProgressIndicator()
      status == StepStatus.DONE && response.isSuccess ->
        Icon(AllIconsKeys.Status.Success, contentDescription = null)
      else -> Icon(AllIconsKeys.General.Error, contentDescription = null)
    }
    Spacer(Modifier.width(6.dp))
    Text(text)
  }
}

/**
 * Shows what a tool call is waiting for from the user: either a permission question with option
 * buttons or an ask-user question.
 */
@Composable
private fun UserRequest(
  request: UserRequestUiState,
  item: TimelineItemUiState.ToolCall,
  onEvent: (TrajectoryEvent) -> Unit,
) {
  when (request) {
    is UserRequestUiState.PermissionRequestUiState -> {
      // Any history other than Pending shows the waiting text and returns early, so no question or
      // buttons are drawn.
      val pending = request.history as? PermissionsApprovalUiState.Pending
      if (pending == null) {
        Text(V2Bundle.message("sml.studiobot.v2.trajectory.permission.waiting"))
        return
      }
      // Links in the question open through OpenUrl instead of a state-supplied handler.
      Markdown(pending.question, onUrlClick = { onEvent(TrajectoryEvent.OpenUrl(it)) })
      Row(
        Modifier.testTag("trajectory.timeline.permission"),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
      ) {
        // An option is reported by its index together with the trajectory and step ids. The option
        // at defaultOptionIndex is the primary button, e.g. "Allow" in ["Allow", "Deny"] when
        // defaultOptionIndex is 0.
        pending.options.forEachIndexed { index, option ->
          val onClick = {
            onEvent(
              TrajectoryEvent.PermissionsApproval(
                PermissionsApprovalEvent.SelectOption(pending.trajectoryId, pending.stepId, index)
              )
            )
          }
          if (index == pending.defaultOptionIndex) {
            DefaultButton(onClick) { Text(option) }
          } else {
            OutlinedButton(onClick) { Text(option) }
          }
        }
      }
    }
    is UserRequestUiState.AskUserUiState -> AskUser(request, item.key)
  }
}

// A single choice is sent on click; multiple choices are ticked, then sent together.
@Composable
private fun AskUser(request: UserRequestUiState.AskUserUiState, key: String) {
  // Ticks are remembered per tool call key, so another call's question starts with nothing ticked.
  var picked by remember(key) { mutableStateOf(emptySet<String>()) }
  Column(Modifier.testTag("trajectory.timeline.askUser")) {
    Text(request.question, fontWeight = FontWeight.Bold)
    request.options.forEach { option ->
      when (request.questionType) {
        UiStateQuestionType.SINGLE_CHOICE ->
          Link(option, onClick = { request.submitRequest(listOf(option)) })
        UiStateQuestionType.MULTIPLE_CHOICE ->
          Row(
            Modifier.clickable {
              // A click toggles the option in or out of the picked set.
              picked = if (option in picked) picked - option else picked + option
            },
            verticalAlignment = Alignment.CenterVertically,
          ) {
            Box(Modifier.size(16.dp)) {
              if (option in picked) Icon(AllIconsKeys.Actions.Checked, contentDescription = null)
            }
            Text(option)
          }
      }
    }
    // The Submit button sends the options in their original order, not the order they were ticked;
    // e.g. ticking C and then A of [A, B, C] sends [A, C]. The button stays disabled until
    // something is ticked.
    if (request.questionType == UiStateQuestionType.MULTIPLE_CHOICE) {
      DefaultButton(
        onClick = { request.submitRequest(request.options.filter { it in picked }) },
        enabled = picked.isNotEmpty(),
      ) {
        Text(V2Bundle.message("sml.studiobot.v2.trajectory.askUser.submit"))
      }
    }
  }
}

/**
 * Maps a log's severity to a banner flavor: weak warnings share the information banner with info.
 */
@Composable
private fun UserLog(item: TimelineItemUiState.UserLog, onEvent: (TrajectoryEvent) -> Unit) {
  val modifier = Modifier.fillMaxWidth().testTag("trajectory.timeline.userLog")
  val content: @Composable () -> Unit = { MarkdownText(item.markdownUiState, onEvent) }
  when (item.severity) {
    Severity.ERROR -> InlineErrorBanner(modifier, content = content)
    Severity.WARNING -> InlineWarningBanner(modifier, content = content)
    Severity.WEAK_WARNING,
    Severity.INFO -> InlineInformationBanner(modifier, content = content)
  }
}
