/*
 * Lets an agent render one Compose @Preview function from a project file and get the image back.
 * The handler first publishes a payload for the step, then calls render. render passes the path
 * through resolveProjectFile, looks the file up in the virtual file system, checks the aiexclude
 * rules under a read action, and asks the ComposeRenderer from RendererFactory to render the named
 * composable. A missing file, an excluded file, a render error or a missing image copy each ends
 * in an error Response, and success returns a PNG blob whose text gives the image size.
 */
package com.android.studio.ml.designer.compose.preview.agents.tools

import com.android.studio.ml.designer.compose.preview.getImageBytes
import com.google.studiobot.agentsdk.permissions.AiExcludeService
import com.google.studiobot.agentsdk.tools.SimplePayload
import com.google.studiobot.agentsdk.tools.Tool
import com.google.studiobot.agentsdk.tools.ToolArgument
import com.google.studiobot.agentsdk.tools.ToolContext
import com.google.studiobot.agentsdk.tools.ToolDescription
import com.google.studiobot.agentsdk.tools.ToolHandler
import com.google.studiobot.agentsdk.tools.ToolResult
import com.google.studiobot.agentsdk.trajectory.MutableToolCallStep
import com.google.studiobot.agentsdk.trajectory.Trajectory
import com.google.studiobot.datamodel.data.MimeType
import com.google.studiobot.datamodel.icons.ToolIconEnum
import com.google.studiobot.datamodel.tools.Response
import com.google.studiobot.datamodel.tools.ToolExecutionStatus
import com.intellij.openapi.application.readAction
import com.intellij.openapi.vfs.VfsUtil
import kotlinx.serialization.Serializable

/** The arguments of render_compose_preview. */
@Serializable
data class RenderComposePreviewArgs(
  @ToolArgument(description = "The name of the @Preview composable function to render")
  val composableName: String,
  @ToolArgument(description = "The absolute path of the Kotlin file declaring it")
  val filePath: String,
)

/** Renders a Compose preview and gives the rendering to the model. */
@ToolDescription(
  summary = "Renders a Compose @Preview function and returns the rendered image.",
  description =
    "Renders the preview of the composable in the file as the IDE's preview would, so that the " +
      "result of a UI change can be checked.",
)
@ToolResult(description = "The rendering as a PNG image, or the render error.")
class RenderComposePreviewTool : Tool<RenderComposePreviewArgs> {
  override val name: String = "render_compose_preview"

  override fun createHandler(context: ToolContext, args: RenderComposePreviewArgs): ToolHandler =
    object : ToolHandler {
      override suspend fun run(step: MutableToolCallStep, trajectory: Trajectory) {
        step.updatePayload(
          SimplePayload(
            args,
            ToolIconEnum.GENERIC,
            "Rendering preview ${args.composableName}",
            "Rendered preview ${args.composableName}",
          )
        )
        // The step's response is set only after render finishes, and every path through render
        // returns a Response.
        step.response = render(context, args)
      }
    }

  private suspend fun render(context: ToolContext, args: RenderComposePreviewArgs): Response {
    val project = context.project
    // With refresh set to true, a file written to disk since the last VFS sync can still be found;
    // a null result ends the call with ERR_FILE_NOT_FOUND.
    val file =
      VfsUtil.findFileByIoFile(resolveProjectFile(project, args.filePath), true)
        ?: return Response.error(
          "File could not be found: ${args.filePath}",
          ToolExecutionStatus.ERR_FILE_NOT_FOUND,
        )
    // The exclusion check reads project state, so it runs inside readAction, and an excluded file
    // never reaches the renderer.
    if (readAction { AiExcludeService.getInstance(project).isFileExcluded(file) }) {
      return Response.error(
        "File blocked by aiexclude",
        ToolExecutionStatus.ERR_FILE_BLOCKED_BY_AI_EXCLUDE,
      )
    }
    // A Success gives the rendered image's copy, which may be null and then falls through to the
    // "Failed to get image copy" error; an Error returns the renderer's own message straight away.
    val image =
      when (val rendered =
        RendererFactory.getInstance(ComposeRenderer::class)(project, args.composableName, file)) {
        is ComposeRenderer.ComposeRendererResponse.Success -> rendered.renderResult.renderedImage.copy
        is ComposeRenderer.ComposeRendererResponse.Error -> return Response.error(rendered.errorMessage)
      } ?: return Response.error("Failed to get image copy")
    // The bytes from getImageBytes become a PNG blob through the context's blob factory, so the
    // model receives the picture as an attachment and not as text.
    val blob = context.blobFactory.createBlob(image.getImageBytes(), MimeType.PNG)
    // For a composable named Greeting rendered at 1080 by 1920, the text reads "Rendered preview
    // Greeting (1080x1920 px).".
    return Response.success(
      "Rendered preview ${args.composableName} (${image.width}x${image.height} px).",
      listOf(blob),
    )
  }
}
