package com.google.studiobot.ui

import com.google.studiobot.agentsdk.models.ModelId

/** What the user did in the model picker. */
sealed interface ModelPickerEvent {
  /** Picked the model [modelId]. */
  data class SelectModel(val modelId: ModelId) : ModelPickerEvent

  /** Chose the settings item [actionId], for [providerName] when it names one. */
  data class TriggerSettingsNavigation(val actionId: String, val providerName: String? = null) :
    ModelPickerEvent

  /** Chose to set up the provider [providerId]; a null [actionId] means its onboarding. */
  data class TriggerSetup(val providerId: String, val actionId: String?) : ModelPickerEvent
}
