package com.google.studiobot.controller.settings

import com.google.studiobot.agentsdk.models.ModelId
import com.google.studiobot.agentsdk.models.ModelSet
import com.google.studiobot.agentsdk.models.ModelSetId
import com.google.studiobot.agentsdk.models.ModelSlot
import com.intellij.ide.util.PropertiesComponent
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import kotlinx.collections.immutable.PersistentList
import kotlinx.collections.immutable.PersistentSet
import kotlinx.collections.immutable.persistentListOf
import kotlinx.collections.immutable.toPersistentList
import kotlinx.collections.immutable.toPersistentMap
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

  /** The model sets; the unnamed one is the default set, present from the start. */
  val modelSets: StateFlow<PersistentList<ModelSet>>
    field =
      MutableStateFlow(
        properties.getValue(MODEL_SETS_KEY)?.let(::decodeModelSets)
          ?: persistentListOf(ModelSet(DEFAULT_MODEL_SET_ID))
      )

  /** The model set in use, or null while none was chosen. */
  val currentModelSetId: StateFlow<ModelSetId?>
    field = MutableStateFlow(properties.getValue(CURRENT_MODEL_SET_KEY)?.let(::ModelSetId))

  fun updateModelSets(sets: PersistentList<ModelSet>) {
    properties.setValue(MODEL_SETS_KEY, sets.joinToString(SET_SEPARATOR) { encodeModelSet(it) })
    modelSets.value = sets
  }

  fun setCurrentModelSetId(id: ModelSetId) {
    properties.setValue(CURRENT_MODEL_SET_KEY, id.value)
    currentModelSetId.value = id
  }

  /** Records the model the user picked for the agent. */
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
    private const val MODEL_SETS_KEY = "studiobot.model.sets"
    private const val CURRENT_MODEL_SET_KEY = "studiobot.model.set.current"
    private const val SET_SEPARATOR = "\n"
    private const val FIELD_SEPARATOR = "\u001e"
    private const val SLOT_SEPARATOR = "="

    /** The id of the default model set. */
    val DEFAULT_MODEL_SET_ID = ModelSetId("default")

    /** One set a line: id, name, then each slot=model. */
    private fun encodeModelSet(set: ModelSet): String =
      (listOf(set.id.value, set.name.orEmpty()) +
          set.models.map { (slot, id) -> slot.name + SLOT_SEPARATOR + encodeModelId(id) })
        .joinToString(FIELD_SEPARATOR)

    private fun decodeModelSets(value: String): PersistentList<ModelSet> =
      value.split(SET_SEPARATOR).map { line ->
        val fields = line.split(FIELD_SEPARATOR)
        val models =
          fields.drop(2).associate {
            ModelSlot.valueOf(it.substringBefore(SLOT_SEPARATOR)) to
              decodeModelId(it.substringAfter(SLOT_SEPARATOR))
          }
        ModelSet(ModelSetId(fields[0]), fields[1].ifEmpty { null }, models.toPersistentMap())
      }.toPersistentList()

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
