package com.google.studiobot.agentsdk.models

import com.google.studiobot.datamodel.models.ModelConfig

/** Names a model across restarts: a provider's default model, or one model of a provider. */
sealed class ModelId {
  /** The class of the provider that offers the model. */
  abstract val providerClass: String

  /** The model the provider of [providerClass] offers when the user picked none. */
  data class Default(override val providerClass: String) : ModelId()

  /** The model [id] of the provider [providerClass], named [providerName] if user-configured. */
  data class Custom(
    override val providerClass: String,
    val providerName: String?,
    val id: String,
  ) : ModelId()

  companion object {
    /** The id of the model [config] describes. */
    fun getId(config: ModelConfig): ModelId =
      if (config.isDefault) Default(config.providerClass)
      else Custom(config.providerClass, config.providerName, config.id)

    /** True if [modelId] names a provider's default model. */
    fun isDefault(modelId: ModelId): Boolean = modelId is Default
  }
}
