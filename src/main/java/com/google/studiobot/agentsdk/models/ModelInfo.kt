package com.google.studiobot.agentsdk.models

import com.google.studiobot.datamodel.models.ModelConfig

/** How a model is named: its [modelId] and the [displayName] shown for it. */
data class ModelInfo(val modelId: ModelId, val displayName: String) {
  companion object {
    /** The info of the model [config] describes; its id stands in for a missing display name. */
    fun getInfo(config: ModelConfig): ModelInfo =
      ModelInfo(ModelId.getId(config), config.displayName ?: config.id)
  }
}
