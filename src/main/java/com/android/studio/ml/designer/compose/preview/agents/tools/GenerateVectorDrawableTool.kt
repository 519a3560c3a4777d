/*
 * Turns a text description into Android Vector Drawable XML by having a sub-agent write an SVG and
 * then converting that SVG locally. The tool creates one Handler per call. The Handler's run
 * builds a reduced prompt with createPrompt and runs the sub-agent. It then reads the reply from
 * step.response, strips code fences, writes the SVG to a temporary file and converts it with
 * Svg2Vector. Every outcome replaces step.response with either the XML or an error message, and
 * the temporary file is deleted afterwards.
 */
package com.android.studio.ml.designer.compose.preview.agents.tools

import com.android.ide.common.vectordrawable.Svg2Vector
import com.android.studio.ml.SmlBundle
import com.google.studiobot.agentsdk.agents.AgentConfigurations
import com.google.studiobot.agentsdk.impl.tools.AbstractSubAgentToolHandler
import com.google.studiobot.agentsdk.impl.tools.ImmutableSubAgentPayload
import com.google.studiobot.agentsdk.impl.tools.LiveSubAgentPayload
import com.google.studiobot.agentsdk.prompt.PromptSectionOp
import com.google.studiobot.agentsdk.prompt.PromptSectionOperationBuilder
import com.google.studiobot.agentsdk.prompt.PromptSectionType
import com.google.studiobot.agentsdk.tools.Tool
import com.google.studiobot.agentsdk.tools.ToolCallPayload
import com.google.studiobot.agentsdk.tools.ToolContext
import com.google.studiobot.agentsdk.tools.ToolDescription
import com.google.studiobot.agentsdk.tools.ToolResult
import com.google.studiobot.agentsdk.trajectory.MutableToolCallStep
import com.google.studiobot.agentsdk.trajectory.Trajectory
import com.google.studiobot.datamodel.tools.Response
import com.google.studiobot.datamodel.tools.ToolExecutionStatus
import java.io.ByteArrayOutputStream
import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.writeText
import kotlin.text.Charsets
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.KSerializer

@ToolDescription(
  summary = "Generates a vector drawable from a description.",
  description =
    "This tool uses an AI model to generate an SVG image from a user-provided description, " +
      "then converts it to an Android Vector Drawable. The `imageType` parameter can be 'icon' " +
      "for a simple, monochrome 24x24 image, or 'placeholder' for a more detailed, colorful 200x200 image.",
  examples = [])
@ToolResult(description = "The generated Vector Drawable XML content, or an error message.")
class GenerateVectorDrawableTool : Tool<GenerateVectorDrawableArgs> {

  override val name = "generate_vector_drawable"

  override val serializationId = "SubAgentPayload_GenerateVectorDrawableTool_v1"

  /**
   * Wraps the argument serializer in ImmutableSubAgentPayload, which pairs with the
   * LiveSubAgentPayload that run builds while the sub-agent is working.
   */
  override val payloadSerializer: KSerializer<out ToolCallPayload<GenerateVectorDrawableArgs>> =
    ImmutableSubAgentPayload.serializer(GenerateVectorDrawableArgs.serializer())

  override fun createHandler(
    context: ToolContext,
    args: GenerateVectorDrawableArgs,
  ): Handler {
    return Handler(context, args)
  }

  /**
   * Holds the context and arguments of a single tool call, so each call gets its own Handler.
   */
  class Handler(private val context: ToolContext, private val args: GenerateVectorDrawableArgs) :
    AbstractSubAgentToolHandler() {

    override suspend fun run(step: MutableToolCallStep, trajectory: Trajectory) {
      val prompt = createPrompt(args.description, args.imageType)
      // The sub-agent is configured only through the prompt map from createPrompt, and every other
      // argument is passed empty or false.
      val configuration = AgentConfigurations.customAgent(prompt, emptySet(), emptyList(), false)

      // The lambda builds the live payload for the sub-agent's trajectory, carrying the original
      // args and the running and completed timeline texts.
      runAgent(
        step,
        context,
        configuration,
        "Generate the icon"
      ) { trajectory ->
        LiveSubAgentPayload(
          args = args,
          trajectory = trajectory,
          runningMessageText = SmlBundle.message("sml.studiobot.timeline.agent.tool.generateVector.running"),
          completedMessageText = SmlBundle.message("sml.studiobot.timeline.agent.tool.generateVector.completed")
        )
      }

      // Strip Markdown code fences around the returned SVG.
      val svgContent = step.response.message?.replace("```xml", "")?.replace("```", "") ?: ""
      // A missing message becomes "" through the elvis operator, so it lands here too, as does a
      // reply made only of fences: "```xml\n```" leaves "\n", which is blank.
      if (svgContent.isBlank()) {
        step.response = Response.error("Gemini did not return any content.", ToolExecutionStatus.ERROR_OCCURRED)
        return
      }

      // parseSvgToXml reads from a Path, so the reply must be written to disk first, and the file
      // work runs on the IO dispatcher.
      val tempSvgFile: Path = withContext(Dispatchers.IO) {
        Files.createTempFile("generated_vector", ".svg").also { it.writeText(svgContent) }
      }
      try {
        val vdOutputStream = ByteArrayOutputStream()
        // An empty returned string means the conversion succeeded. A null return would throw here
        // and be turned into an error response by the catch below.
        val errorMessage = Svg2Vector.parseSvgToXml(tempSvgFile, vdOutputStream)!!
        // The error message includes the raw SVG, so the caller can see what input the converter
        // rejected.
        if (errorMessage.isNotEmpty()) {
          step.response = Response.error(
            "SVG to Vector Drawable conversion error: $errorMessage\n\n$svgContent",
            ToolExecutionStatus.ERROR_OCCURRED)
          return
        }

        // Decodes the converted bytes as UTF-8 to produce the success payload.
        val vectorDrawableXml = vdOutputStream.toString(Charsets.UTF_8)
        step.response = Response.success(vectorDrawableXml)
      } catch (e: Exception) {
        step.response = Response.error(
          "Error converting SVG to Vector Drawable: ${e.message}\n\n$svgContent",
          ToolExecutionStatus.ERROR_OCCURRED)
      } finally {
        // This runs on every path after the file is created, including the early return on a
        // conversion error.
        withContext(Dispatchers.IO) { Files.deleteIfExists(tempSvgFile) }
      }
    }

    /**
     * Builds the prompt edits for the sub-agent: the generic SVG rules plus one sentence that
     * depends on the image type.
     */
    private fun createPrompt(
      description: String,
      imageType: String,
    ): Map<PromptSectionType, PromptSectionOp> {
      // The listed restrictions describe SVG features the later conversion cannot take. The raw
      // string is not trimmed, so its indentation reaches the model, and the description is
      // inserted exactly as given.
      val basePrompt =
        """Generate an SVG image for the following description: '$description'.
        Respond with only the SVG contents, no other text since the result will be put into an
        svg file.

        We will convert the SVG to a different format so there are some restrictions on the SVG:
        - No filter primitive elements: (e.g., <feGaussianBlur>, <feBlend>, <feMerge>).
        - No text or font elements: (e.g., <text>, <font>, <tspan>, <glyph>). The provided GenerateVectorDrawableTool.kt explicitly prompts the AI to avoid these.
        - No animation elements: (e.g., <animate>, <set>, <animateMotion>).
        - No scripting, linking, or external objects: (e.g., <script>, <a>, <image>, <foreignObject>).
        - No complex structural and reusability elements: (e.g., <symbol>, <marker>, <pattern>, <switch>).
        - No light source elements for filters: (e.g., <fePointLight>, <feSpotLight>).
        - Limited gradient attributes: The gradientTransform attribute is explicitly ignored.
        - No nested clipPath elements: A <clipPath> that references another <clipPath> is not supported.
        - No multiple <svg> tags: The file must contain only one <svg> element.
        - No circular dependencies: Using <use> tags to create a circular reference will result in an error.
        """

      // Matching ignores case, so "PLACEHOLDER" selects the 200x200 sentence. Any other value adds
      // nothing and leaves only the base prompt.
      val typeSpecifics =
        when (imageType.lowercase()) {
          "icon" ->
              " The SVG should be suitable for an Android application icon. It should be simple, monochrome (black on transparent background), and have a viewport of 24x24."
          "placeholder" ->
              " The SVG should be suitable for a placeholder image in an app. It can be more detailed and colorful. A viewport of 200x200 is appropriate."
          else -> ""
        }

      val customPrompt = basePrompt + typeSpecifics

      // Every other section is removed and the system instructions are replaced, so the sub-agent
      // sees only the SVG task.
      return PromptSectionOperationBuilder.build {
        // Suppress persona and tool instructions.
        remove(PromptSectionType.PERSONA)
        remove(PromptSectionType.TOOL_INSTRUCTIONS)

        replace(PromptSectionType.SYSTEM_INSTRUCTIONS, customPrompt)

        // Suppress additional information.
        remove(PromptSectionType.DOMAIN_INSTRUCTIONS)
        remove(PromptSectionType.SKILLS)
        remove(PromptSectionType.PROJECT_STRUCTURE)
        remove(PromptSectionType.USER_INSTRUCTIONS)
      }
    }
  }
}
