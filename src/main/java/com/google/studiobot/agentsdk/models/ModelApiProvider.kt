package com.google.studiobot.agentsdk.models

import com.google.studiobot.datamodel.models.ModelApi
import com.intellij.openapi.extensions.ExtensionPointName
import kotlinx.coroutines.flow.StateFlow

/** A source of models, registered in plugin.xml. */
interface ModelApiProvider {
  /** A stable identifier of the provider. */
  val id: String

  /** The provider's name as shown to the user. */
  val name: String

  val state: StateFlow<ModelApiProviderState>

  companion object {
    val EP_NAME: ExtensionPointName<ModelApiProvider> =
      ExtensionPointName.create("com.google.studiobot.agentsdk.modelApiProvider")

    /** The models of every available provider, in registration order. */
    fun getModels(): List<ModelApi> =
      EP_NAME.extensionList.flatMap {
        (it.state.value as? ModelApiProviderState.Available)?.models.orEmpty()
      }

    /** The available model with [modelId], or null. */
    fun findModel(modelId: ModelId): ModelApi? =
      getModels().firstOrNull { ModelId.getId(it.config) == modelId }
  }
}
