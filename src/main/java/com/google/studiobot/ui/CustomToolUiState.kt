package com.google.studiobot.ui

import com.google.studiobot.agentsdk.trajectory.StepStatus
import java.io.File

/** How a tool call with its own look is shown, built by the tool from its step. */
sealed interface CustomToolUiState {
  /** The text shown for the call. */
  val displayText: String

  /** The status of the call. */
  val status: StepStatus

  /** An image generation: the generated [image] when there is one, by [modelName]. */
  data class GenerateImage(
    override val displayText: String,
    override val status: StepStatus,
    val isError: Boolean,
    val errorMessage: String?,
    val image: File?,
    val modelName: String?,
  ) : CustomToolUiState
}
