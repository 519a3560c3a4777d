package com.google.studiobot.agentsdk.models

import com.google.studiobot.datamodel.models.ModelApi

/** What a [ModelApiProvider] can offer right now. */
sealed interface ModelApiProviderState {
  /** The provider serves [models]. */
  data class Available(val models: List<ModelApi>) : ModelApiProviderState

  /** The provider needs setting up first; [actionId] names the setup action labelled [label]. */
  data class OnboardingRequired(val label: String, val actionId: String) : ModelApiProviderState

  /** The user must act (labelled [label], action [actionId]) before models are offered. */
  data class ActionRequired(val label: String, val actionId: String) : ModelApiProviderState

  /** The provider offers nothing, as [reason] says. */
  data class Unavailable(val reason: String) : ModelApiProviderState
}
