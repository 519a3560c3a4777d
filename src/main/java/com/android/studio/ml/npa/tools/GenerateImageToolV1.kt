/*
 * Declares generate_image for V1 agents. The annotations tell the model where each image type is
 * saved and what the result holds. The work is done by GenerateImageToolV1Handler, which gets the
 * tool's name, the call's context and its arguments.
 */
package com.android.studio.ml.npa.tools

import com.google.aiplugin.agents.Tool
import com.google.aiplugin.agents.ToolHandler
import com.google.aiplugin.agents.tools.ToolContext
import com.google.aiplugin.agents.tools.ToolDescription
import com.google.aiplugin.agents.tools.ToolResult

/** Generates an image with a Gemini image model and saves it in the project. */
@ToolDescription(
  summary = "Generates an image and saves it in the project.",
  description =
    "A UI_DESIGN image is a mock-up of the app's screens, saved in input_images at the project " +
      "root; any other image is saved in app/src/main/res/drawable.",
)
@ToolResult(description = "The absolute path of a UI design, or the resource id of a drawable.")
class GenerateImageToolV1 : Tool<GenerateImageArgsV1> {
  override val name: String = "generate_image"

  override fun getRunningDisplayText(args: GenerateImageArgsV1) =
    "Generating image ${args.imageName}"

  override fun getCompletedDisplayText(args: GenerateImageArgsV1) =
    "Generated image ${args.imageName}"

  /**
   * A new handler is made for each call. The display texts above name only imageName, not the type
   * or size.
   */
  override fun createHandler(context: ToolContext, args: GenerateImageArgsV1): ToolHandler =
    GenerateImageToolV1Handler(name, context, args)
}
