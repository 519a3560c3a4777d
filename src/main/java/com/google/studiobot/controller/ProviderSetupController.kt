package com.google.studiobot.controller

import com.google.studiobot.agentsdk.models.ModelApiProvider
import com.google.studiobot.agentsdk.models.ModelApiProviderState
import com.google.studiobot.ui.OnboardingUiState
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.project.Project
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.flowOf

/** Sets up model providers: lists those that need it and runs their setup actions. */
class ProviderSetupController(
  private val project: Project,
  modelProviders: Iterable<ModelApiProvider>,
) {
  private val providers = modelProviders.toList()

  /** The providers that need setting up or an action of the user, [preSelectedProviderId] first. */
  fun onboardingFlow(preSelectedProviderId: String?): Flow<OnboardingUiState> {
    if (providers.isEmpty()) return flowOf(OnboardingUiState(emptyList(), preSelectedProviderId))
    return combine(providers.map { it.state }) { states ->
      val setups =
        providers.zip(states).mapNotNull { (provider, state) ->
          when (state) {
            is ModelApiProviderState.OnboardingRequired -> state.label to state.actionId
            is ModelApiProviderState.ActionRequired -> state.label to state.actionId
            else -> null
          }?.let { (label, actionId) ->
            OnboardingUiState.ProviderSetupUiState(provider.id, provider.name, label, actionId)
          }
        }
      OnboardingUiState(setups, preSelectedProviderId)
    }
  }

  /**
   * Runs the setup action [actionId] of the provider [providerId]: providers are set up on their
   * settings page, which this opens.
   */
  @Suppress("UNUSED_PARAMETER")
  fun handleAction(providerId: String, actionId: String) {
    ApplicationManager.getApplication().invokeLater { openModelPickerSetup(project) }
  }
}
