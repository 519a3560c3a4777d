/*
 * Renders the model picker: a compact button with the current label, an optional notification dot
 * and a chevron, plus a popup menu built from state.items. The menu's open flag lives only in this
 * composable. Each menu event first closes the menu and is then passed to onEvent. MenuItem turns
 * each item kind into a row: dividers and headers don't react to clicks, models send SelectModel,
 * and settings and setup entries send their navigation events. LabelText formats the labels shared
 * by the button and the model rows.
 */
package com.google.studiobot.ui.trajectory

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.android.studio.ml.bot.ui.compose.StudioBotComposeUi
import com.google.studiobot.datamodel.models.ModelRunningState
import com.google.studiobot.ui.ModelPickerEvent
import com.google.studiobot.ui.ModelPickerItemUiState
import com.google.studiobot.ui.ModelPickerLabel
import com.google.studiobot.ui.ModelPickerUiState
import org.jetbrains.jewel.foundation.theme.JewelTheme
import org.jetbrains.jewel.ui.component.Divider
import org.jetbrains.jewel.ui.Orientation
import org.jetbrains.jewel.ui.component.Icon
import org.jetbrains.jewel.ui.component.PopupContainer
import org.jetbrains.jewel.ui.component.Text
import org.jetbrains.jewel.ui.icons.AllIconsKeys

/**
 * The model picker: a button with the selected model's label that opens a menu of models,
 * provider setup entries and settings entries. Hidden when [state] says so.
 */
@Composable
fun ModelPicker(
  state: ModelPickerUiState,
  onEvent: (ModelPickerEvent) -> Unit,
  modifier: Modifier = Modifier,
) {
  // Because this returns before remember, the open flag is dropped while the picker is hidden, so
  // the menu starts closed when the picker reappears.
  if (!state.isVisible) return
  var expanded by remember { mutableStateOf(false) }
  Box(modifier) {
    Row(
      Modifier.clickable { expanded = true }
        .padding(horizontal = 4.dp, vertical = 2.dp)
        .testTag("trajectory.modelPicker.button"),
      verticalAlignment = Alignment.CenterVertically,
    ) {
      // The label may shrink but doesn't fill the row, so a long name is ellipsized instead of
      // pushing out the chevron.
      state.buttonLabel?.let { LabelText(it, Modifier.weight(1f, fill = false)) }
      // The dot appears whenever any notification is set; the notification's content isn't
      // displayed here.
      if (state.notification != null) {
        Spacer(Modifier.width(2.dp))
        Box(
          Modifier.size(6.dp)
            .background(
              StudioBotComposeUi.Timeline.QueryBox.ModelPicker.notificationDot,
              CircleShape,
            )
        )
      }
      Icon(AllIconsKeys.General.ChevronDown, contentDescription = null)
    }
    if (expanded) {
      // Dismissing the popup clears the flag, which removes the popup on the next composition.
      PopupContainer(
        onDismissRequest = { expanded = false },
        horizontalAlignment = Alignment.Start,
        modifier = Modifier.widthIn(min = 200.dp).testTag("trajectory.modelPicker.menu"),
      ) {
        state.items.forEach { item ->
          MenuItem(item) { event ->
            expanded = false
            onEvent(event)
          }
        }
      }
    }
  }
}

/**
 * Items carry the ids their events need, so each event is built here and the caller only closes
 * the menu and forwards it.
 */
@Composable
private fun MenuItem(item: ModelPickerItemUiState, onEvent: (ModelPickerEvent) -> Unit) {
  val rowModifier = Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 3.dp)
  when (item) {
    is ModelPickerItemUiState.Divider ->
      Divider(Orientation.Horizontal, Modifier.fillMaxWidth().padding(vertical = 2.dp))
    is ModelPickerItemUiState.Header ->
      Text(
        item.title,
        rowModifier,
        color = JewelTheme.globalColors.text.info,
        fontWeight = FontWeight.Bold,
      )
    is ModelPickerItemUiState.SelectableModel ->
      Row(
        rowModifier.clickable { onEvent(ModelPickerEvent.SelectModel(item.id)) },
        verticalAlignment = Alignment.CenterVertically,
      ) {
        // The fixed 16dp box keeps labels aligned whether or not the check mark is drawn.
        Box(Modifier.size(16.dp)) {
          if (item.isSelected) Icon(AllIconsKeys.Actions.Checked, contentDescription = null)
        }
        Spacer(Modifier.width(4.dp))
        LabelText(item.label)
      }
    is ModelPickerItemUiState.NavigateToSettingsItem ->
      Text(
        item.label,
        rowModifier.clickable {
          onEvent(ModelPickerEvent.TriggerSettingsNavigation(item.actionId, item.providerName))
        },
      )
    is ModelPickerItemUiState.ProviderSetupItem ->
      Text(
        item.label,
        rowModifier.clickable {
          onEvent(ModelPickerEvent.TriggerSetup(item.providerId, item.actionId))
        },
      )
  }
}

// A local model's label carries its running state after the name, e.g. "Gemma (starting)".
@Composable
private fun LabelText(label: ModelPickerLabel, modifier: Modifier = Modifier) {
  // Status labels append their running state. Unspecified shows the bare text, Failed adds its
  // message, e.g. "Gemma (failed: out of memory)", and any other state uses its lowercased
  // toString.
  val text =
    when (label) {
      is ModelPickerLabel.StatusLabel ->
        when (val state = label.state) {
          ModelRunningState.Unspecified -> label.text
          is ModelRunningState.Failed -> "${label.text} (failed: ${state.message})"
          else -> "${label.text} (${state.toString().lowercase()})"
        }
      else -> label.text
    }
  // Loading labels are dimmed to the info color; all other labels use the content color.
  val color =
    if (label is ModelPickerLabel.LoadingLabel) JewelTheme.globalColors.text.info
    else JewelTheme.contentColor
  // A single line with an ellipsis keeps the button and each menu row one line tall.
  Text(text, modifier, maxLines = 1, overflow = TextOverflow.Ellipsis, color = color)
}
