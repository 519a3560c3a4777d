package com.android.studio.ml

import com.google.studiobot.agentsdk.models.ModelApiProvider
import com.google.studiobot.agentsdk.models.ModelApiProviderState
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/** A registered model provider as the chat's model settings see it. */
class ChatModelProvider(private val provider: ModelApiProvider) {
  /** The models the provider offers now; read once per call. */
  val v1State: StateFlow<ChatModelProviderState>
    get() =
      MutableStateFlow(
        when (val state = provider.state.value) {
          is ModelApiProviderState.Available ->
            ChatModelProviderState.Available(state.models.map { it.config })
          else -> ChatModelProviderState.Unavailable
        }
      )

  companion object {
    /** The providers registered in plugin.xml. */
    fun getAllProviders(): List<ChatModelProvider> =
      ModelApiProvider.EP_NAME.extensionList.map(::ChatModelProvider)
  }
}
