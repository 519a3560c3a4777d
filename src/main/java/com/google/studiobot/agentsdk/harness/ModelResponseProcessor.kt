package com.google.studiobot.agentsdk.harness

import com.google.studiobot.agentsdk.trajectory.ModelResponseStep
import com.google.studiobot.agentsdk.trajectory.Trajectory
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.Project

/**
 * Extension point to modify [ModelResponseStep] before it is added
 * to the model input chat history.
 *
 * Multiple processors can be registered, they are applied sequentially.
 */
interface ModelResponseProcessor {
  /**
   * Returns the modified response or null if no modification is needed. The
   * processors are run sequentially, the response represents the modified
   * responses of previous processors.
   *
   * @param step The model response step.
   * @param project The project.
   * @param response The current text of the response.
   * @return The modified response or null if no modification is needed.
   */
  suspend fun process(
    step: ModelResponseStep,
    trajectory: Trajectory,
    project: Project,
    response: String,
  ): String?

  /**
   * Companion object for [ModelResponseProcessor].
   */
  companion object {
    /** The extension point name for [ModelResponseProcessor] */
    val EP_NAME: ExtensionPointName<ModelResponseProcessor> =
      ExtensionPointName.create("com.google.studiobot.agentsdk.modelResponseProcessor")

    /**
     * Runs the registered processors over the text of [step] and returns the
     * modified text, or null if the step has no text or nothing changed.
     *
     * This is run sequentially and in the order of registration.
     */
    suspend fun modify(step: ModelResponseStep, trajectory: Trajectory, project: Project): String? {
      // A step without text skips all processors.
      val originalText = step.text ?: return null
      var modifiedText = originalText

      // When the extension point is not registered, no processors run and the result is null.
      val processors =
        if (ApplicationManager.getApplication().extensionArea.hasExtensionPoint(EP_NAME.name)) {
          EP_NAME.extensionList
        } else emptyList()

      for (processor in processors) {
        // A null result keeps the previous text, so a processor that declines never discards
        // changes made by earlier processors.
        modifiedText = processor.process(step, trajectory, project, modifiedText) ?: modifiedText
      }

      // Equality, not identity, decides: if the processors only return text equal to the original,
      // null is returned.
      return if (modifiedText != originalText) modifiedText else null
    }
  }
}
