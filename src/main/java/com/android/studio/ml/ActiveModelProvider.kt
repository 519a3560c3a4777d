package com.android.studio.ml

import com.android.studio.ml.bot.features.Feature
import com.android.studio.ml.bot.features.ModelManagerV1
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/** The model provider that file transforms use now. */
@Service(Service.Level.APP)
class ActiveModelProvider {
  /** The provider of the transform model; null when no model is available. */
  val modelProvider: StateFlow<ModelProvider?>
    get() =
      MutableStateFlow(
        ModelManagerV1.getInstance().getModel(Feature.Transform).value?.let { model ->
          object : ModelProvider {
            override val model = model
          }
        }
      )

  companion object {
    fun getInstance(): ActiveModelProvider = service()
  }
}
