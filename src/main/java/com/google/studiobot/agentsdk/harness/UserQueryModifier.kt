package com.google.studiobot.agentsdk.harness

import com.google.studiobot.agentsdk.trajectory.UserQueryStep
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.extensions.ExtensionPointName

/**
 * What a user query becomes for the model: its [text] and the context sections put before it.
 */
data class UserQueryPromptData(
  val text: String,
  val ideContextSections: List<String> = emptyList(),
)

/** Extension point: changes what the model gets of a user query. */
interface UserQueryModifier {
  /** The prompt of [step], changed from [promptData] or returned as it is. */
  fun modify(
    step: UserQueryStep,
    promptData: UserQueryPromptData,
    options: TrajectoryConverterOptions,
  ): UserQueryPromptData

  companion object {
    /** The extension point name. */
    val EP_NAME: ExtensionPointName<UserQueryModifier> =
      ExtensionPointName.create("com.google.studiobot.agentsdk.userQueryModifier")

    /** The registered modifiers, in registration order; none where the point is not declared. */
    fun getModifiers(): List<UserQueryModifier> =
      if (ApplicationManager.getApplication().extensionArea.hasExtensionPoint(EP_NAME.name)) {
        EP_NAME.extensionList
      } else emptyList()
  }
}
