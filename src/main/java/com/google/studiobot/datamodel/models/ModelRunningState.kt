package com.google.studiobot.datamodel.models

/** The state of the runtime that serves a local model. */
sealed interface ModelRunningState {
  /** Not a local model, or the state is not known. */
  data object Unspecified : ModelRunningState

  /** The runtime is starting or loading the model. */
  data object Starting : ModelRunningState

  /** The runtime serves the model. */
  data object Running : ModelRunningState

  /** The runtime is not running. */
  data object Stopped : ModelRunningState

  /** The runtime failed with [message]. */
  data class Failed(val message: String) : ModelRunningState
}
