/*
 * Builds the UI state for an image-generation tool call from a trajectory step, choosing the
 * display text from error, finished or running status and attaching the image file only when it
 * exists on disk.
 */
package com.android.studio.ml.npa.tools

import com.google.studiobot.agentsdk.trajectory.ToolCallStep
import com.google.studiobot.ui.CustomToolUiState
import java.io.File

internal suspend fun generateImageUiState(step: ToolCallStep): CustomToolUiState.GenerateImage {
  val payload = step.payload as? GenerateImagePayload
  // The response's error flag is only consulted once the step reaches a final state.
  val isError = step.status.isFinalState && step.response.executionStatus.isError

  return CustomToolUiState.GenerateImage(
    displayText =
      when {
        // Order matters here because a failed final step must show failure before the completed
        // text.
        isError -> "Failed to generate image"
        step.status.isFinalState -> payload?.completedDisplayText ?: "Generated image"
        payload != null -> payload.runningDisplayText ?: "Generating image..."
        else -> "Generating image..."
      },
    status = step.status,
    isError = isError,
    errorMessage = if (isError) step.response.message else null,
    image = payload?.absolutePath?.let {
      val file = File(it)
      // A path pointing to a missing file yields no image.
      if (file.exists()) file else null
    },
    modelName = payload?.modelName,
  )
}
