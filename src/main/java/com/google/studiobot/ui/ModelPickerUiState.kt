package com.google.studiobot.ui

/** State of the model picker: its button label and menu. */
data class ModelPickerUiState(
  /** The selected model's label, or null when none is selected. */
  val buttonLabel: ModelPickerLabel?,
  val items: List<ModelPickerItemUiState>,
  val isVisible: Boolean,
  /** Why the button carries a notification dot, or null. */
  val notification: NotificationReason? = null,
) {
  /** Reasons for a notification dot. */
  enum class NotificationReason {
    NEW_MODELS_AVAILABLE,
  }
}
