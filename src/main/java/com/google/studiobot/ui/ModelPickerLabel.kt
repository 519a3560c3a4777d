package com.google.studiobot.ui

import com.google.studiobot.datamodel.models.ModelRunningState

/** The text shown for a model in the picker. */
sealed interface ModelPickerLabel {
  /** The shown text. */
  val text: String

  /** Plain text. */
  data class Text(override val text: String) : ModelPickerLabel

  /** Text of a local model, with its [state]. */
  data class StatusLabel(override val text: String, val state: ModelRunningState) : ModelPickerLabel

  /** Text shown while the models load. */
  data class LoadingLabel(override val text: String) : ModelPickerLabel
}
