package com.google.studiobot.ui

/**
 * The setup of model providers: each provider that needs setting up, [selectedProviderId] first
 * when given; [canCancel] when the user may go back to the chat.
 */
data class OnboardingUiState(
  val providers: List<ProviderSetupUiState>,
  val selectedProviderId: String? = null,
  val canCancel: Boolean = true,
) {
  /** The provider [providerId] named [name], set up by the action [actionId] labelled [label]. */
  data class ProviderSetupUiState(
    val providerId: String,
    val name: String,
    val label: String,
    val actionId: String,
  )
}
