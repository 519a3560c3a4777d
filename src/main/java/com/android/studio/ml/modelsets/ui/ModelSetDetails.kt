/*
 * Renders a Compose editor for a `ModelSet`: for each `ModelSlot` a heading, an "agent model"
 * choice that means the slot has no entry, then one radio button per available model. No state is
 * kept here. Each click builds a changed copy of the set and passes it to `onSetChanged`, so the
 * selection only moves once the caller passes the new set back in.
 */
package com.android.studio.ml.modelsets.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.android.studio.ml.SmlBundle
import com.google.studiobot.agentsdk.models.ModelInfo
import com.google.studiobot.agentsdk.models.ModelSet
import com.google.studiobot.agentsdk.models.ModelSlot
import org.jetbrains.jewel.foundation.theme.JewelTheme
import org.jetbrains.jewel.ui.component.RadioButtonRow
import org.jetbrains.jewel.ui.component.Text
import org.jetbrains.jewel.ui.component.VerticallyScrollableContainer
import org.jetbrains.jewel.ui.typography

/**
 * The models of [modelSet], one choice among [availableModels] for each slot; a slot left without
 * a model uses the agent's model. Each choice hands the changed set to [onSetChanged].
 */
@Composable
fun ModelSetDetails(
  modelSet: ModelSet,
  availableModels: List<ModelInfo>,
  onSetChanged: (ModelSet) -> Unit,
  modifier: Modifier = Modifier,
) {
  // The test tag lets UI tests find the container.
  VerticallyScrollableContainer(modifier.testTag("modelsets.details"), rememberScrollState()) {
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
      // With no models, the message shows, but the slot headings and the agent-model choice still
      // render.
      if (availableModels.isEmpty()) Text(SmlBundle.message("sml.studiobot.modelsets.no.models"))
      ModelSlot.entries.forEach { slot ->
        Text(
          SmlBundle.message("sml.studiobot.modelsets.slot.$slot"),
          Modifier.padding(top = 8.dp),
          style = JewelTheme.typography.h4TextStyle,
        )
        // This is selected when the slot has no entry; clicking it uses the map returned by
        // `remove(slot)` as the set's new models.
        RadioButtonRow(
          text = SmlBundle.message("sml.studiobot.modelsets.slot.agent.model"),
          selected = modelSet.models[slot] == null,
          onClick = { onSetChanged(modelSet.copy(models = modelSet.models.remove(slot))) },
        )
        // A model is selected only when its id equals the slot's entry; if that entry names a
        // model missing from `availableModels`, no button in the slot is selected.
        availableModels.forEach { model ->
          RadioButtonRow(
            text = model.displayName,
            selected = modelSet.models[slot] == model.modelId,
            onClick = {
              onSetChanged(modelSet.copy(models = modelSet.models.put(slot, model.modelId)))
            },
          )
        }
      }
    }
  }
}
