/*
 * Provides a settings page that edits the default model set, meaning the set whose name is null,
 * in a Compose panel. It keeps working copies of the stored model sets and the current set id in
 * state flows. The panel shows ModelSetDetails for the default set and writes each edit back into
 * the working list. isModified compares the working copies with snapshots taken at construction or
 * at the last apply. apply saves the copies and refreshes those snapshots, while reset copies the
 * snapshots back.
 */
package com.android.studio.ml.modelsets

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.android.studio.ml.ChatModelProvider
import com.android.studio.ml.ChatModelProviderState
import com.android.studio.ml.bot.getInfo
import com.android.studio.ml.modelsets.ui.ModelSetDetails
import com.android.tools.adtui.compose.StudioComposePanel
import com.google.studiobot.agentsdk.models.ModelInfo
import com.google.studiobot.agentsdk.models.ModelSet
import com.google.studiobot.agentsdk.models.ModelSetId
import com.google.studiobot.controller.ModelSetManager
import com.google.studiobot.controller.settings.StudioBotSettings
import com.intellij.openapi.Disposable
import com.intellij.openapi.options.Configurable
import com.intellij.openapi.options.SearchableConfigurable
import com.intellij.openapi.util.Disposer
import kotlinx.collections.immutable.PersistentList
import kotlinx.collections.immutable.persistentListOf
import kotlinx.coroutines.flow.MutableStateFlow
import javax.swing.JComponent

internal class ModelAssignmentConfigurable(
  private val modelSetManager: () -> ModelSetManager,
  private val appSettings: () -> StudioBotSettings,
  private val availableModels: List<ModelInfo>,
) : SearchableConfigurable, Configurable.NoScroll, Configurable.NoMargin {
  /**
   * Passes function references, so each settings or manager lookup happens when a method calls it;
   * the model list, however, is gathered once, at construction.
   */
  constructor() :
    this(
      modelSetManager = ModelSetManager::getInstance,
      appSettings = StudioBotSettings::getInstance,
      availableModels = availableModelInfos(),
    )

  private val disposable: Disposable = Disposer.newDisposable("ModelAssignmentConfigurable")
  /**
   * Snapshot that isModified compares against and reset restores; apply replaces it.
   */
  private var initialModelSets: PersistentList<ModelSet> = appSettings().modelSets.value
  private val currentModelSets = MutableStateFlow<PersistentList<ModelSet>>(initialModelSets)

  private var initialModelSet: ModelSetId? = appSettings().currentModelSetId.value
  private val currentModelSet = MutableStateFlow<ModelSetId?>(initialModelSet)

  override fun createComponent(): JComponent {
    return StudioComposePanel {
      val modelSets by currentModelSets.collectAsState()
      // first throws if no stored set has a null name, so the settings must hold a default set
      // before the panel opens.
      val defaultModelSet = modelSets.first { it.name == null }
      val onSetChanged =
        remember(this) {
          { modelSet: ModelSet ->
            val sets = currentModelSets.value
            // set returns a new persistent list with the default set replaced at its index, so the
            // flow emits and the panel recomposes.
            currentModelSets.value = sets.set(sets.indexOfFirst { it.name == null }, modelSet)
          }
        }

      ModelSetDetails(
        modelSet = defaultModelSet,
        availableModels = availableModels,
        onSetChanged = onSetChanged,
        modifier = Modifier.fillMaxSize().padding(12.dp),
      )
    }
  }

  override fun disposeUIResources() {
    Disposer.dispose(disposable)
  }

  override fun getId() = "templates.modelsets.configurable"

  override fun getDisplayName() = "Model Assignment"

  override fun isModified(): Boolean {
    return currentModelSets.value != initialModelSets || currentModelSet.value != initialModelSet
  }

  override fun apply() {
    val settings = appSettings()
    settings.updateModelSets(currentModelSets.value)
    // Runs after the sets are saved, so the manager switches using the updated list.
    modelSetManager().useDefaultModelSet()
    // A null working id leaves the stored current set id as it is.
    currentModelSet.value?.let(settings::setCurrentModelSetId)
    // Taking new snapshots makes isModified report false until the next edit.
    initialModelSets = currentModelSets.value
    initialModelSet = currentModelSet.value
  }

  override fun reset() {
    currentModelSet.value = initialModelSet
    currentModelSets.value = initialModelSets
  }
}

private fun availableModelInfos(): List<ModelInfo> {
  return ChatModelProvider.getAllProviders()
    .flatMap { provider ->
      val state = provider.v1State.value
      // Providers whose state is not available add no models, so the list is empty when none are
      // available.
      if (ChatModelProviderState.isAvailable(state)) {
        state.configs.map { it.getInfo() }
      } else {
        emptyList()
      }
    }
}
