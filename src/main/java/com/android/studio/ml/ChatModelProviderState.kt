package com.android.studio.ml

import com.google.studiobot.datamodel.models.ModelConfig
import kotlin.contracts.ExperimentalContracts
import kotlin.contracts.contract

/** What a [ChatModelProvider] offers now. */
sealed interface ChatModelProviderState {
  /** The provider offers the models of [configs]. */
  data class Available(val configs: List<ModelConfig>) : ChatModelProviderState

  /** The provider offers no models now. */
  data object Unavailable : ChatModelProviderState

  companion object {
    @OptIn(ExperimentalContracts::class)
    fun isAvailable(state: ChatModelProviderState): Boolean {
      contract { returns(true) implies (state is Available) }
      return state is Available
    }
  }
}
