package com.google.studiobot.controller.settings

import com.google.studiobot.agentsdk.models.ModelId
import com.intellij.ide.util.PropertiesComponent
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import kotlinx.collections.immutable.PersistentSet
import kotlinx.collections.immutable.toPersistentSet
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/** The model settings of the chat, kept in the IDE's properties. */
@Service(Service.Level.APP)
class StudioBotSettings {
  private val properties
    get() = PropertiesComponent.getInstance()

  /** The model the user picked for the agent, or null for the default. */
  val agentModelId: StateFlow<ModelId?>
    field = MutableStateFlow(properties.getValue(AGENT_MODEL_KEY)?.let(::decodeModelId))

  /** The providers whose new models the user has not looked at yet. */
  val providersWithNewModels: StateFlow<PersistentSet<String>>
    field =
      MutableStateFlow(
        properties.getValue(NEW_MODELS_KEY).orEmpty().split(SEPARATOR).filter { it.isNotEmpty() }
          .toPersistentSet()
      )

  fun setAgentModelId(modelId: ModelId) {
    properties.setValue(AGENT_MODEL_KEY, encodeModelId(modelId))
    agentModelId.value = modelId
  }

  /** Records whether [providerName] has models the user has not looked at. */
  fun setNewModelsAvailable(providerName: String, available: Boolean) {
    val providers =
      if (available) providersWithNewModels.value.add(providerName)
      else providersWithNewModels.value.remove(providerName)
    properties.setValue(NEW_MODELS_KEY, providers.joinToString(SEPARATOR))
    providersWithNewModels.value = providers
  }

  companion object {
    private const val AGENT_MODEL_KEY = "studiobot.agent.model"
    private const val NEW_MODELS_KEY = "studiobot.providers.new.models"
    private const val SEPARATOR = "\t"

    // A default model is stored as its provider class alone; a custom one as class, name and id.
    private fun encodeModelId(modelId: ModelId): String =
      when (modelId) {
        is ModelId.Default -> modelId.providerClass
        is ModelId.Custom ->
          listOf(modelId.providerClass, modelId.providerName.orEmpty(), modelId.id)
            .joinToString(SEPARATOR)
      }

    private fun decodeModelId(value: String): ModelId {
      val parts = value.split(SEPARATOR)
      return if (parts.size < 3) ModelId.Default(parts[0])
      else ModelId.Custom(parts[0], parts[1].ifEmpty { null }, parts[2])
    }

    @JvmStatic fun getInstance(): StudioBotSettings = service()
  }
}
