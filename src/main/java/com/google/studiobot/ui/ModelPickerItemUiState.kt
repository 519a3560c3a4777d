package com.google.studiobot.ui

import com.google.studiobot.agentsdk.models.ModelId

/** One entry of the model picker's menu. */
sealed interface ModelPickerItemUiState {
  /** A line between groups. */
  data object Divider : ModelPickerItemUiState

  /** A group title. */
  data class Header(val title: String) : ModelPickerItemUiState

  /** A model to pick. */
  data class SelectableModel(
    val id: ModelId,
    val label: ModelPickerLabel,
    val isSelected: Boolean,
  ) : ModelPickerItemUiState

  /** An entry that opens settings with [actionId], for [providerName] when given. */
  data class NavigateToSettingsItem(
    val actionId: String,
    val label: String,
    val providerName: String? = null,
  ) : ModelPickerItemUiState

  /** An entry that sets up the provider [providerId]. */
  data class ProviderSetupItem(val providerId: String, val label: String, val actionId: String?) :
    ModelPickerItemUiState
}
