/*
 * Lays out the query box and turns input into callbacks, keeping no query state of its own: text,
 * attachments and the drag flag live in QueryBoxState, and the popup lives in
 * CompletionPopupUiState. A key filter on the text field runs before the field's own handling, so
 * popup navigation, Enter and attachment paste are decided first. The latest text layout is kept
 * locally and sent with each Accept. Drops and pastes of images or files go to the optional
 * transferable target, and thumbnails fade out before their removal event.
 */
package com.google.studiobot.ui.querybox

import androidx.compose.animation.core.MutableTransitionState
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.rememberTransition
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.draganddrop.dragAndDropTarget
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.input.TextFieldLineLimits
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.draganddrop.DragAndDropEvent
import androidx.compose.ui.draganddrop.DragAndDropTarget
import androidx.compose.ui.draganddrop.awtTransferable
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.toComposeImageBitmap
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isCtrlPressed
import androidx.compose.ui.input.key.isMetaPressed
import androidx.compose.ui.input.key.isShiftPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.PopupProperties
import com.android.studio.ml.bot.ui.compose.StudioBotComposeUi
import com.android.studio.ml.bot.ui.compose.components.KnownIcon
import com.google.studiobot.ui.ModelPickerEvent
import com.google.studiobot.ui.ModelPickerUiState
import com.google.studiobot.ui.V2Bundle
import com.google.studiobot.ui.querybox.attachments.ImageAttachment
import com.google.studiobot.ui.trajectory.ModelPicker
import java.awt.Toolkit
import java.awt.datatransfer.DataFlavor
import org.jetbrains.jewel.foundation.theme.JewelTheme
import org.jetbrains.jewel.ui.component.Icon
import org.jetbrains.jewel.ui.component.IconButton
import org.jetbrains.jewel.ui.component.Link
import org.jetbrains.jewel.ui.component.PopupContainer
import org.jetbrains.jewel.ui.component.Text
import org.jetbrains.jewel.ui.component.Tooltip
import org.jetbrains.jewel.ui.icons.AllIconsKeys

/**
 * The query box: attachments, the query text with its "@" completion popup, and a toolbar with
 * the attach button, the model picker, the changes link and the submit or stop button.
 *
 * Enter submits (Shift+Enter breaks the line) or, while the popup shows, accepts its item.
 * [onStopGeneration] is null while nothing runs; the button then submits.
 */
@Composable
fun QueryBox(
  state: QueryBoxUiState,
  queryBoxFocusRequester: FocusRequester,
  onSubmitQuery: () -> Unit,
  onStopGeneration: (() -> Unit)?,
  onAttachClicked: () -> Unit,
  modelPickerState: ModelPickerUiState,
  onModelPickerEvent: (ModelPickerEvent) -> Unit,
  onEvent: (QueryBoxEvent) -> Unit,
  onCompletionPopupEvent: (CompletionPopupEvent) -> Unit,
  onOpenChangesDrawer: () -> Unit,
  modifier: Modifier = Modifier,
  enabled: Boolean = true,
) {
  val queryBoxState = state.queryBoxState
  val popup = state.completionPopupState
  // Holds the latest layout of the query text, written by onTextLayout and passed with every
  // Accept event; it is null until the field has been laid out once.
  val textLayout = remember { mutableStateOf<TextLayoutResult?>(null) }
  val shape = RoundedCornerShape(StudioBotComposeUi.Timeline.QueryBox.cornerSize)
  // The border switches to the drop-overlay color while showDragAndDropUi is true.
  val borderColor =
    if (queryBoxState.showDragAndDropUi) StudioBotComposeUi.Timeline.QueryBox.dropOverlayBorderColor
    else StudioBotComposeUi.Timeline.QueryBox.borderColor

  // transferableTarget comes before padding, so drops land anywhere on the bordered box, padding
  // included.
  Column(
    modifier
      .fillMaxWidth()
      .background(StudioBotComposeUi.Timeline.QueryBox.background, shape)
      .border(1.dp, borderColor, shape)
      .transferableTarget(state.transferableTarget)
      .padding(8.dp)
      .testTag("trajectory.queryBox"),
  ) {
    // The thumbnail row and its spacer appear only when there is at least one image.
    if (queryBoxState.imageAttachments.isNotEmpty()) {
      Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
        // Each thumbnail hands an id back through its callback, which is wrapped in a
        // RemoveImageAttachment event.
        queryBoxState.imageAttachments.forEach { attachment ->
          AttachmentThumbnail(attachment) { onEvent(QueryBoxEvent.RemoveImageAttachment(it)) }
        }
      }
      Spacer(Modifier.size(4.dp))
    }

    // The Box stacks the placeholder text over the field.
    Box {
      // The field grows from two to ten lines and then scrolls; each layout pass stores its result
      // in textLayout.
      BasicTextField(
        state = queryBoxState.textFieldState,
        enabled = enabled,
        textStyle = JewelTheme.defaultTextStyle.copy(color = JewelTheme.contentColor),
        cursorBrush = SolidColor(JewelTheme.contentColor),
        lineLimits = TextFieldLineLimits.MultiLine(minHeightInLines = 2, maxHeightInLines = 10),
        onTextLayout = { textLayout.value = it() },
        modifier =
          Modifier.fillMaxWidth()
            .focusRequester(queryBoxFocusRequester)
            .onPreviewKeyEvent { event ->
              if (event.type != KeyEventType.KeyDown) return@onPreviewKeyEvent false
              // Only key-down events get here; returning true consumes the key before the text
              // field sees it. Popup keys are checked first, so while the popup shows, arrows move
              // its highlight, Escape dismisses it, and Enter or Tab accepts instead of submitting
              // or inserting.
              when {
                // Up moves the highlight back one item (delta -1) and Down forward one (delta 1);
                // the receiver applies the delta.
                popup.isVisible && event.key == Key.DirectionUp ->
                  true.also { onCompletionPopupEvent(CompletionPopupEvent.MoveSelection(-1)) }
                popup.isVisible && event.key == Key.DirectionDown ->
                  true.also { onCompletionPopupEvent(CompletionPopupEvent.MoveSelection(1)) }
                popup.isVisible && event.key == Key.Escape ->
                  true.also { onCompletionPopupEvent(CompletionPopupEvent.Dismiss) }
                // Tab is consumed here too, so while the popup shows it never inserts a tab
                // character or moves focus.
                popup.isVisible && (event.key == Key.Enter || event.key == Key.Tab) ->
                  true.also {
                    onCompletionPopupEvent(CompletionPopupEvent.Accept(textLayout.value))
                  }
                // Enter without Shift is always consumed, even when nothing is submitted, so it
                // never inserts a newline; Shift+Enter falls through and breaks the line. A query
                // is submitted only when nothing runs, the box is enabled and the text is not
                // blank, e.g. "  " is ignored.
                event.key == Key.Enter && !event.isShiftPressed -> {
                  val hasQuery = queryBoxState.textFieldState.text.isNotBlank()
                  if (onStopGeneration == null && enabled && hasQuery) onSubmitQuery()
                  true
                }
                // Ctrl+V or Cmd+V is consumed only when pasteAttachments takes an image or file;
                // otherwise it returns false and the field pastes text as usual.
                event.key == Key.V && (event.isCtrlPressed || event.isMetaPressed) ->
                  pasteAttachments(state.transferableTarget)
                else -> false
              }
            }
            .testTag("trajectory.queryBox.textField"),
      )
      // The placeholder shows only for an empty text; a text of spaces hides it.
      if (queryBoxState.textFieldState.text.isEmpty()) {
        Text(
          V2Bundle.message("sml.studiobot.v2.trajectory.queryBox.placeholder"),
          color = JewelTheme.globalColors.text.info,
        )
      }
      if (popup.isVisible) {
        // A click on an item sends Select before this Accept, so the clicked item is the
        // highlighted one when Accept is sent.
        CompletionPopup(popup, onCompletionPopupEvent) {
          onCompletionPopupEvent(CompletionPopupEvent.Accept(textLayout.value))
        }
      }
    }

    Spacer(Modifier.size(StudioBotComposeUi.Timeline.QueryBox.textToolbarGapHeight))
    Row(verticalAlignment = Alignment.CenterVertically) {
      Tooltip(tooltip = QueryBoxContent.attachTooltip) {
        IconButton(onClick = onAttachClicked, enabled = enabled) {
          Icon(
            AllIconsKeys.General.Add,
            V2Bundle.message("sml.studiobot.v2.trajectory.queryBox.attach"),
          )
        }
      }
      Spacer(Modifier.width(4.dp))
      // The model picker takes the remaining width, which pushes the changes link and the action
      // button to the end of the row.
      Box(Modifier.weight(1f)) {
        ModelPicker(state = modelPickerState, onEvent = onModelPickerEvent)
      }
      Link(
        V2Bundle.message("sml.studiobot.v2.trajectory.queryBox.changes"),
        onClick = onOpenChangesDrawer,
      )
      Spacer(Modifier.width(8.dp))
      // A non-null stop callback means something is running, so the button stops it and no submit
      // button is shown.
      if (onStopGeneration != null) {
        IconButton(
          onClick = onStopGeneration,
          modifier = Modifier.testTag("trajectory.queryBox.stop"),
        ) {
          QueryBoxContent.stopIcon()
        }
      } else {
        // Submit is disabled for blank text, the same check Enter applies.
        IconButton(
          onClick = onSubmitQuery,
          enabled = enabled && queryBoxState.textFieldState.text.isNotBlank(),
          modifier = Modifier.testTag("trajectory.queryBox.submit"),
        ) {
          QueryBoxContent.submitIcon()
        }
      }
    }
  }
}

// Pastes images and files through [target]; text is left to the text field's own paste.
private fun pasteAttachments(target: QueryBoxTransferableTarget?): Boolean {
  // Without a target, paste returns false and the field handles the key normally.
  target ?: return false
  // Reading the system clipboard can throw when it is unavailable; the failure counts as nothing
  // to paste.
  val transferable =
    runCatching { Toolkit.getDefaultToolkit().systemClipboard.getContents(null) }.getOrNull()
      ?: return false
  // Only images and file lists are offered to the target, and plain text is left to the field; the
  // target's result decides whether the key is consumed.
  val hasAttachment =
    transferable.isDataFlavorSupported(DataFlavor.imageFlavor) ||
      transferable.isDataFlavorSupported(DataFlavor.javaFileListFlavor)
  return hasAttachment && target.onPaste(transferable)
}

@OptIn(ExperimentalComposeUiApi::class)
@Composable
private fun Modifier.transferableTarget(target: QueryBoxTransferableTarget?): Modifier {
  // With no target the modifier is returned unchanged, so the box takes no drops.
  target ?: return this
  // The adapter is remembered per target, so recompositions keep the same drop target object; each
  // of its callbacks forwards to the target.
  val dropTarget =
    remember(target) {
      object : DragAndDropTarget {
        override fun onDrop(event: DragAndDropEvent): Boolean = target.onDrop(event)

        override fun onEntered(event: DragAndDropEvent) = target.onEntered(event)

        override fun onExited(event: DragAndDropEvent) = target.onExited(event)

        override fun onEnded(event: DragAndDropEvent) = target.onEnded(event)
      }
    }
  // A drag session is taken only if the target accepts its AWT transferable; otherwise the box
  // receives no enter, exit or drop events for it.
  return dragAndDropTarget(
    shouldStartDragAndDrop = { target.canDropOrPaste(it.awtTransferable) },
    target = dropTarget,
  )
}

// A thumbnail that fades out when removed, then asks the parent to drop it.
@Composable
private fun AttachmentThumbnail(attachment: ImageAttachment, onRemove: (String) -> Unit) {
  // Removal is a transition state keyed by the attachment id. The cancel icon sets its target to
  // true, and the effect below is relaunched whenever the current state or the idle flag changes,
  // which happens as the fade starts and ends.
  val removeAttachment = remember(attachment.id) { mutableStateOf(MutableTransitionState(false)) }
  val transition = rememberTransition(removeAttachment.value, label = "attachment")
  // Alpha is 1 while the attachment is kept and 0 once it is removed, animated between the two.
  val alpha by transition.animateFloat(label = "alpha") { removed -> if (removed) 0f else 1f }
  LaunchedEffect(removeAttachment.value.currentState, removeAttachment.value.isIdle) {
    removeAttachmentEffect(onRemove, attachment, removeAttachment)
  }
  // The bitmap is decoded once per attachment id; bytes that can't be read or decoded yield null,
  // and a generic image icon is shown instead.
  val bitmap =
    remember(attachment.id) {
      runCatching {
          org.jetbrains.skia.Image.makeFromEncoded(attachment.readBytes()).toComposeImageBitmap()
        }
        .getOrNull()
    }
  Box(Modifier.size(48.dp).alpha(alpha)) {
    if (bitmap != null) {
      Image(bitmap, attachment.displayName, Modifier.size(48.dp))
    } else {
      Icon(AllIconsKeys.FileTypes.Image, attachment.displayName, Modifier.align(Alignment.Center))
    }
    // The cancel icon only starts the fade; nothing is removed from the state here.
    Icon(
      AllIconsKeys.Actions.Cancel,
      V2Bundle.message("sml.studiobot.v2.trajectory.queryBox.removeAttachment"),
      Modifier.align(Alignment.TopEnd).clickable { removeAttachment.value.targetState = true },
    )
  }
}

@Composable
private fun CompletionPopup(
  popup: CompletionPopupUiState,
  onEvent: (CompletionPopupEvent) -> Unit,
  onAccept: () -> Unit,
) {
  // The popup is not focusable, so focus and key presses stay in the text field, whose key filter
  // drives the popup.
  PopupContainer(
    onDismissRequest = { onEvent(CompletionPopupEvent.Dismiss) },
    horizontalAlignment = Alignment.Start,
    popupProperties = PopupProperties(focusable = false),
    modifier =
      Modifier.heightIn(max = 300.dp)
        .width(StudioBotComposeUi.Timeline.QueryBox.completionPopupMinWidth)
        .testTag("trajectory.queryBox.completionPopup"),
  ) {
    // Rows follow the order of the items; only the row at selectedIndex gets a background, so an
    // out-of-range index highlights nothing.
    popup.items.forEachIndexed { index, item ->
      val background =
        if (index == popup.selectedIndex) JewelTheme.globalColors.borders.normal
        else androidx.compose.ui.graphics.Color.Unspecified
      Row(
        Modifier.fillMaxWidth()
          .background(background)
          .clickable {
            // Select goes first, so the clicked item is highlighted when the Accept that follows
            // is sent.
            onEvent(CompletionPopupEvent.Select(index))
            onAccept()
          }
          .padding(horizontal = 8.dp, vertical = 2.dp),
        verticalAlignment = Alignment.CenterVertically,
      ) {
        KnownIcon(item.icon)
        Spacer(Modifier.width(4.dp))
        Text(item.shortName, maxLines = 1)
        Spacer(Modifier.width(8.dp))
        // The detailed name is cut with an ellipsis when it doesn't fit; the short name is only
        // limited to one line.
        Text(
          item.detailedName,
          color = JewelTheme.globalColors.text.info,
          maxLines = 1,
          overflow = TextOverflow.Ellipsis,
        )
      }
    }
  }
}
