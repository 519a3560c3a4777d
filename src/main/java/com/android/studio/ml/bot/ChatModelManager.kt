package com.android.studio.ml.bot

import com.android.studio.ml.bot.configuration.StudioBotAppSettings
import com.android.studio.ml.bot.features.ModelApiModel
import com.android.tools.idea.studiobot.Model
import com.google.studiobot.agentsdk.models.ModelApiProvider
import com.google.studiobot.agentsdk.models.ModelId
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn

/** The model the chat talks to: the one picked in the settings, else the first available. */
@Service(Service.Level.APP)
class ChatModelManager(scope: CoroutineScope) {
  private val chatModelId = StudioBotAppSettings.getInstance().chatModelId

  /** The chat model now, or null when no model is available. */
  val currentChatModel: StateFlow<Model?> =
    chatModelId.map(::modelFor).stateIn(scope, SharingStarted.Eagerly, modelFor(chatModelId.value))

  /** The chat model now, looked up afresh, or null when no model is available. */
  fun getCurrentChatModelOrDefault(): Model? = modelFor(chatModelId.value)

  private fun modelFor(id: ModelId?): Model? =
    (id?.let(ModelApiProvider::findModel) ?: ModelApiProvider.getModels().firstOrNull())
      ?.let { ModelApiModel(it) }

  companion object {
    /** The application's instance. */
    fun getInstance(): ChatModelManager = service()
  }
}
