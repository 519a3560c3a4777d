package com.android.studio.ml.bot.features

import com.android.tools.idea.studiobot.Model
import com.google.studiobot.agentsdk.models.ModelApiProvider
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/** Picks the model of each [Feature] that talks to a model through the V1 [Model] API. */
@Service(Service.Level.APP)
class ModelManagerV1 {
  /** The model [feature] uses now: the first available model, or null when there is none. */
  fun getModel(feature: Feature): StateFlow<Model?> =
    MutableStateFlow(ModelApiProvider.getModels().firstOrNull()?.let(::ModelApiModel))

  companion object {
    fun getInstance(): ModelManagerV1 = service()
  }
}
