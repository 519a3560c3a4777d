package com.google.studiobot.controller

import com.google.studiobot.agentsdk.models.ModelApiProvider
import com.google.studiobot.agentsdk.models.ModelInfo
import com.google.studiobot.agentsdk.models.ModelSet
import com.google.studiobot.agentsdk.models.ModelSlot
import com.google.studiobot.controller.settings.StudioBotSettings
import com.google.studiobot.datamodel.models.ModelApi
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service

/**
 * The models assigned to each [ModelSlot]. A slot uses the model the current [ModelSet] assigns
 * it, else the model the user picked for the agent, when a provider offers it; else the first
 * model offered.
 */
@Service(Service.Level.APP)
class ModelSetManager {
  /** The model of [slot], or null while no provider offers a model. */
  fun getModel(slot: ModelSlot): ModelApi? {
    val models = ModelApiProvider.getModels()
    val settings = StudioBotSettings.getInstance()
    val currentSetId = settings.currentModelSetId.value
    val currentSet = settings.modelSets.value.firstOrNull { it.id == currentSetId }
    val picked = currentSet?.models?.get(slot) ?: settings.agentModelId.value
    return models.firstOrNull { picked != null && ModelInfo.getInfo(it.config).modelId == picked }
      ?: models.firstOrNull()
  }

  /** Makes the default model set the one in use. */
  fun useDefaultModelSet() {
    val settings = StudioBotSettings.getInstance()
    if (settings.currentModelSetId.value != StudioBotSettings.DEFAULT_MODEL_SET_ID) {
      settings.setCurrentModelSetId(StudioBotSettings.DEFAULT_MODEL_SET_ID)
    }
  }

  companion object {
    @JvmStatic fun getInstance(): ModelSetManager = service()
  }
}
