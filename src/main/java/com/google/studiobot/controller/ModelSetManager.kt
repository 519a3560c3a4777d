package com.google.studiobot.controller

import com.google.studiobot.agentsdk.models.ModelApiProvider
import com.google.studiobot.controller.settings.StudioBotSettings
import com.google.studiobot.datamodel.models.ModelApi
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service

/**
 * The models assigned to each [ModelSlot]. Every slot uses the model the user picked for the
 * agent when a provider offers it, else the first model offered.
 */
@Service(Service.Level.APP)
class ModelSetManager {
  /** The model of [slot], or null while no provider offers a model. */
  @Suppress("UNUSED_PARAMETER")
  fun getModel(slot: ModelSlot): ModelApi? {
    val models = ModelApiProvider.getModels()
    val picked = StudioBotSettings.getInstance().agentModelId.value
    return models.firstOrNull { picked != null && ModelInfo.getInfo(it.config).modelId == picked }
      ?: models.firstOrNull()
  }

  companion object {
    @JvmStatic fun getInstance(): ModelSetManager = service()
  }
}
