/*
 * Renders a compact button that shows the active conversation mode, and a popup list for switching
 * to another mode. ModePicker collects the mode flow and records where the button is placed. While
 * its showing flag is set, it computes a pixel offset from the button's top-right corner and hands
 * it to ModePickerPopup. The popup filters the mode enum by feature flags, keeps its own hover and
 * keyboard selection apart from the active mode, and renders a header plus one ModeRow per mode.
 * Choosing a row by click or Enter calls back into ModePicker, which forwards the mode, closes the
 * popup and marks it as just dismissed.
 */
package com.android.studio.ml.bot.ui.compose.timeline.querybox

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.boundsInParent
import androidx.compose.ui.layout.onPlaced
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.PopupProperties

import com.android.studio.ml.bot.StudioBotFlags
import com.android.studio.ml.bot.agents.ConversationMode
import com.android.studio.ml.bot.ui.compose.LayoutTags
import com.intellij.openapi.util.Disposer

import kotlinx.coroutines.flow.StateFlow

import org.jetbrains.jewel.foundation.ExperimentalJewelApi
import org.jetbrains.jewel.foundation.modifier.onHover
import org.jetbrains.jewel.foundation.theme.JewelTheme
import org.jetbrains.jewel.ui.component.IconButton
import org.jetbrains.jewel.ui.component.Icon
import org.jetbrains.jewel.ui.component.PopupContainer
import org.jetbrains.jewel.ui.component.Text
import org.jetbrains.jewel.ui.component.VerticallyScrollableContainer
import org.jetbrains.jewel.ui.icons.AllIconsKeys
import org.jetbrains.jewel.ui.theme.simpleListItemStyle
import org.jetbrains.jewel.ui.typography

/**
 * Used both to size the popup and to shift its offset left, so the popup's right edge lines up
 * with the button's right edge.
 */
private val MODE_PICKER_DIALOG_WIDTH = 400.dp

@OptIn(ExperimentalComposeUiApi::class)
@Composable
internal fun ModePicker(
  currentMode: StateFlow<ConversationMode>,
  onSwitchMode: (ConversationMode) -> Unit,
  flags: StudioBotFlags,
  modifier: Modifier = Modifier,
) {
  val disposable =
    remember { Disposer.newDisposable("Mode picker") }
      .also { DisposableEffect(it) { onDispose { Disposer.dispose(it) } } }

  // Reading this State in composition makes the button label and the popup's check mark recompose
  // whenever the flow emits a new mode.
  val mode =
    currentMode.collectAsState()

  // Stays null until the first placement, and the popup is not shown before then because its
  // offset is derived from these coordinates.
  val buttonCoordinates = remember { mutableStateOf<LayoutCoordinates?>(null) }

  // Set by every dismissal path. While it is true, the next button click only clears it instead of
  // toggling the popup, unless hovering onto the button has already cleared it.
  val wasDialogJustDismissed = remember { mutableStateOf(false) }
  val isDialogShowing = remember { mutableStateOf(false) }
  val onClick =
    remember {
      {
        if (!wasDialogJustDismissed.value) {
          isDialogShowing.value = !isDialogShowing.value
        }

        wasDialogJustDismissed.value = false
      }
    }

  IconButton(
    onClick = onClick,
    modifier =
      modifier
        .testTag("chat.timeline.content.modePicker.button")
        .pointerHoverIcon(PointerIcon.Default)
        .onPlaced { buttonCoordinates.value = it }
        .onHover { if (it) wasDialogJustDismissed.value = false },
  ) {
    Row(
      modifier = Modifier.padding(start = 6.dp, end = 4.dp),
      verticalAlignment = Alignment.CenterVertically,
    ) {
      Text(
        mode.value.title,
        modifier = Modifier.testTag("chat.timeline.content.modePicker.button.activeMode"),
        color = JewelTheme.globalColors.text.info,
        overflow = TextOverflow.Ellipsis,
        softWrap = false,
        style = JewelTheme.typography.medium,
      )
      Spacer(Modifier.width(2.dp))
      Icon(key = AllIconsKeys.General.ChevronDown, contentDescription = null)
    }
  }

  // Both conditions are required: the popup must be requested and the button must have been
  // placed, which keeps the non-null assertion below valid.
  if (isDialogShowing.value && buttonCoordinates.value != null) {
    // The lift is rounded to whole pixels and the width is kept as a float, because both feed a
    // float Offset.
    val verticalOffset = LocalDensity.current.run { 8.dp.roundToPx() }
    val dialogWidth = LocalDensity.current.run { MODE_PICKER_DIALOG_WIDTH.toPx() }
    // Example with density 1: a button whose top-right corner is at (500, 300) in its parent gives
    // an offset of (500 − 400, 300 − 8) = (100, 292).
    val dialogOffset =
      buttonCoordinates.value!!.boundsInParent().topRight.let { Offset(x = it.x - dialogWidth, y = it.y - verticalOffset) }

    // Choosing a mode and dismissing both clear the showing flag and set the just-dismissed flag,
    // so either way the popup leaves composition and its local selection state is discarded.
    ModePickerPopup(
      currentMode = mode.value,
      onSwitchMode = {
        onSwitchMode(it)
        isDialogShowing.value = false
        wasDialogJustDismissed.value = true
      },
      offset = dialogOffset,
      flags = flags,
      onDismissRequest = {
        isDialogShowing.value = false
        wasDialogJustDismissed.value = true
      },
    )
  }
}

@OptIn(ExperimentalComposeUiApi::class, ExperimentalJewelApi::class, ExperimentalFoundationApi::class)
@Composable
internal fun ModePickerPopup(
  currentMode: ConversationMode,
  onSwitchMode: (ConversationMode) -> Unit,
  offset: Offset,
  flags: StudioBotFlags,
  onDismissRequest: () -> Unit,
  modifier: Modifier = Modifier,
) {
  // Float-to-Int conversion truncates toward zero, so 100.7 px becomes 100.
  val intOffset = IntOffset(x = offset.x.toInt(), y = offset.y.toInt())
  val focusRequester = remember { FocusRequester() }

  PopupContainer(
    onDismissRequest = onDismissRequest,
    horizontalAlignment = Alignment.Start,
    modifier = modifier.testTag("chat.timeline.content.modePicker.dialog.dialog").width(MODE_PICKER_DIALOG_WIDTH),
    popupProperties = PopupProperties(focusable = true),
    popupPositionProvider = remember(offset) { PopupAboveOffsetPositionProvider(intOffset) },
  ) {
    // Runs once when the popup content enters composition. It focuses the list Column so its
    // preview key handler receives arrow and Enter presses.
    LaunchedEffect(Unit) { focusRequester.requestFocus() }

    val listState = rememberScrollState()
    val verticalPadding = 8.dp
    // The when is exhaustive over the enum, so adding a ConversationMode entry fails to compile
    // until a visibility rule is added here. FAST is always kept, so the list is never empty. Rows
    // follow enum declaration order.
    val modeList =
      ConversationMode.entries.filter {
        when (it) {
          ConversationMode.ASK -> flags.isAskModeInDropdownEnabled()
          ConversationMode.FAST -> true
          ConversationMode.PLANNING -> flags.isPlanningModeEnabled()
        }
      }
    // The hover or keyboard highlight, separate from the active mode. It starts as null each time
    // the popup opens, and Enter does nothing until a row has been highlighted.
    val selectedMode = remember { mutableStateOf<ConversationMode?>(null) }

    VerticallyScrollableContainer(scrollState = listState) {
      // The focus requester and the key handler sit on the same Column, so focusing it routes key
      // events through handlePopupHotKeys. The handler reads selectedMode.value, so each change
      // recomposes the Column with a fresh handler.
      Column(
        modifier =
          Modifier
            .padding(horizontal = 12.dp, vertical = verticalPadding)
            .testTag("chat.timeline.content.modePicker.dialog.list")
            .focusRequester(focusRequester)
            .selectableGroup()
            .handlePopupHotKeys(
              modeList = modeList,
              onSwitchMode = onSwitchMode,
              selectedMode = selectedMode.value,
              onModeSelected = { selectedMode.value = it },
            ),
        verticalArrangement = Arrangement.spacedBy(3.dp),
        horizontalAlignment = Alignment.Start,
      ) {
        HeaderRow()

        modeList.forEach {
          // Hovering a row only highlights it through onSelect. A click switches the mode through
          // onChoose, which the caller turns into closing the popup.
          ModeRow(
            mode = it,
            isActive = it == currentMode,
            isSelected = it == selectedMode.value,
            onSelect = { selectedMode.value = it },
            onChoose = { onSwitchMode(it) },
            modifier = Modifier.testTag(LayoutTags.Timeline.Content.QueryBox.ModePicker.Dialog.modeRow(it.title)),
          )
        }
      }
    }
  }
}

@OptIn(ExperimentalJewelApi::class, ExperimentalFoundationApi::class)
@Composable
private fun ModeRow(
  mode: ConversationMode,
  isActive: Boolean,
  isSelected: Boolean,
  onSelect: () -> Unit,
  onChoose: () -> Unit,
  modifier: Modifier = Modifier,
) {
  val style = JewelTheme.simpleListItemStyle
  // Only the highlighted row gets a background. The active mode is marked solely by the check
  // icon.
  val backgroundColor =
    if (isSelected) style.colors.backgroundSelectedActive else Color.Unspecified
  val interactionSource = remember { MutableInteractionSource() }

  Row(
    modifier =
      modifier
        .fillMaxWidth()
        .heightIn(min = JewelTheme.globalMetrics.rowHeight)
        .background(color = backgroundColor, shape = RoundedCornerShape(style.metrics.selectionBackgroundCornerSize))
        .onHover { if (it) onSelect() }
        .selectable(
          selected = isSelected,
          interactionSource = interactionSource,
          indication = null,
          onClick = onChoose,
        ).padding(8.dp),
    horizontalArrangement = Arrangement.Start,
    verticalAlignment = Alignment.Top,
  ) {
    // When the mode is not active, a fixed spacer stands in for the icon so titles and
    // descriptions start at the same x-position.
    if (isActive) {
      Icon(
        key = AllIconsKeys.Actions.Checked,
        contentDescription = "",
        modifier = Modifier.padding(top = 2.dp),
      )
    } else {
      Spacer(Modifier.width(16.dp))
    }

    Spacer(Modifier.width(6.dp))

    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
      Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
        Text(text = mode.title, overflow = TextOverflow.Ellipsis, softWrap = false)

        Spacer(Modifier.width(8.dp))
      }

      Spacer(Modifier.height(2.dp))

      // The description may wrap over several lines, while the title above is kept to one line
      // with an ellipsis.
      Text(
        text = mode.description,
        color = JewelTheme.globalColors.text.info,
        overflow = TextOverflow.Ellipsis,
        softWrap = true,
      )
    }
  }
}

@Composable
private fun HeaderRow() {
  // Fixed at the theme row height, while mode rows only use it as a minimum so descriptions can
  // grow them.
  Row(
    modifier =
      Modifier
        .fillMaxWidth()
        .height(JewelTheme.globalMetrics.rowHeight),
    horizontalArrangement = Arrangement.Start,
    verticalAlignment = Alignment.CenterVertically,
  ) {
    Text(
      text = "Conversation mode",
      fontWeight = FontWeight.SemiBold,
      color = JewelTheme.globalColors.text.info,
      overflow = TextOverflow.Ellipsis,
      softWrap = false,
      style = JewelTheme.typography.medium,
      modifier = Modifier.padding(start = 8.dp),
    )
  }
}

@OptIn(ExperimentalComposeUiApi::class)
private fun Modifier.handlePopupHotKeys(
  modeList: List<ConversationMode>,
  onSwitchMode: (ConversationMode) -> Unit,
  selectedMode: ConversationMode?,
  onModeSelected: (ConversationMode) -> Unit,
) = onPreviewKeyEvent {
  // Only key-down events are handled. Returning false for key-up lets those events pass to other
  // handlers.
  if (it.type != KeyEventType.KeyDown) return@onPreviewKeyEvent false

  // This is null when nothing is highlighted yet. In that case Up starts from the last row and
  // Down starts from the first.
  val selectedModeIndex = selectedMode?.let { modeList.indexOf(selectedMode) }

  return@onPreviewKeyEvent when (it.key) {
    // Choose the previous menu item; wrap if at top
    Key.DirectionUp -> {
      // Example with [ASK, FAST, PLANNING]: index 0 wraps to 2, index 2 moves to 1, and no
      // selection goes to 2.
      val prevIndex =
        when (selectedModeIndex) {
          null -> modeList.count() - 1
          0 -> modeList.count() - 1
          else -> selectedModeIndex - 1
        }

      // This only moves the highlight. Switching modes requires Enter or a click.
      onModeSelected(modeList[prevIndex])

      // Returning true consumes the key so it does not also reach the scroll container or the
      // popup.
      true
    }

    // Choose the next menu item; wrap if at bottom
    Key.DirectionDown -> {
      // Example with [ASK, FAST, PLANNING]: index 2 wraps to 0, index 0 moves to 1, and no
      // selection goes to 0.
      val nextIndex =
        when (selectedModeIndex) {
          null -> 0
          modeList.count() - 1 -> 0
          else -> selectedModeIndex + 1
        }

      onModeSelected(modeList[nextIndex])

      true
    }

    // Switch to the selected mode
    Key.Enter,
    Key.NumPadEnter,
    -> {
      // Enter is consumed even when nothing is highlighted, in which case the key has no effect.
      if (selectedMode != null) onSwitchMode(selectedMode)

      true
    }

    else -> false
  }
}
