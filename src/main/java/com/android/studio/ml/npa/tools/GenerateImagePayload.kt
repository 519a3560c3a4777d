/*
 * Carries one generate_image call in the agent runtime: its arguments, both display texts, and the
 * written image's path once known. GenerateImageTool fills absolutePath from the first file change
 * of the response and leaves modelName null.
 */
package com.android.studio.ml.npa.tools

import com.google.studiobot.agentsdk.tools.ToolCallPayload
import com.google.studiobot.datamodel.icons.ToolIconEnum
import kotlinx.serialization.Serializable

/** The payload of an image generation: the image's [absolutePath] once written. */
@Serializable
data class GenerateImagePayload(
  override val args: GenerateImageArgsV1,
  override val runningDisplayText: String,
  override val completedDisplayText: String,
  val absolutePath: String? = null,
  val modelName: String? = null,
) : ToolCallPayload<GenerateImageArgsV1> {
  /**
   * Every image call shows the edit icon, whatever its image type.
   */
  override val icon: ToolIconEnum
    get() = ToolIconEnum.EDIT
}
