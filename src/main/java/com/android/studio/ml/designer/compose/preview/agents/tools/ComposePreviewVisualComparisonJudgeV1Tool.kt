/*
 * Renders a Compose preview through an injectable render function, loads a golden screenshot, and
 * asks the invocation's AI model to describe how the two images differ. The tool supplies display
 * text and creates one Handler per call. Handler.handle runs a fixed sequence: find the source
 * file, check exclusion, render, check the golden file's exclusion, read and decode the golden
 * image, build a two-image prompt, check context sharing, then call the model. Progress is
 * published through comparisonState. Each failure from file lookup through golden decoding sets a
 * Failure state and returns an error Response.
 */
package com.android.studio.ml.designer.compose.preview.agents.tools

import com.android.studio.ml.StudioGeminiBundle
import com.android.studio.ml.designer.compose.preview.getImageBytes
import com.android.studio.ml.icons.AndroidToolIcon
import com.android.tools.idea.studiobot.MimeType
import com.android.tools.idea.studiobot.Model
import com.android.tools.idea.studiobot.configuration.ContextSharingSettingsProvider
import com.android.tools.idea.studiobot.prompts.Prompt
import com.android.tools.idea.studiobot.prompts.impl.PromptBuilderImpl
import com.google.aiplugin.agents.Response
import com.google.aiplugin.agents.Tool
import com.google.aiplugin.agents.ToolHandler
import com.google.aiplugin.agents.tools.ToolContext
import com.google.aiplugin.agents.tools.ToolDescription
import com.google.aiplugin.agents.tools.ToolResult
import com.google.aiplugin.agents.tools.visualcomparison.VisualComparisonState
import com.google.aiplugin.agents.tools.visualcomparison.VisualComparisonToolHandler
import com.google.studiobot.agentsdk.permissions.AiExcludeService
import com.intellij.openapi.application.readAction
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VfsUtil
import com.intellij.openapi.vfs.VirtualFile
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.withContext
import java.io.ByteArrayInputStream
import java.nio.file.Paths
import javax.imageio.ImageIO

/** Compares a Compose Preview with a golden screenshot. */
@ToolDescription(
  summary =
    "Compares a Compose Preview rendering with a golden screenshot, " +
      "identifying any visual discrepancies.",
  description =
    "Compares a Compose Preview rendering with a golden screenshot. " +
      "It renders the Compose preview, loads the provided reference screenshot, and performs the visual comparison. " +
      "The result is a detailed descriptive list of visual discrepancies like positioning, font, sizing and colors.",
)
@ToolResult(
  "A detailed description of the visual discrepancies between the Compose rendering and the " +
    "golden image, or a success message if they already match."
)
/**
 * renderAction defaults to the ComposeRenderer obtained from RendererFactory on each call. Passing
 * a different suspend lambda changes how previews are rendered without any change to Handler.
 */
@Suppress("UnstableApiUsage")
class ComposePreviewVisualComparisonJudgeV1Tool(
  private val renderAction:
    suspend (Project, String, VirtualFile) -> ComposeRenderer.ComposeRendererResponse =
    { project, composableName, psiFile ->
      val composeRenderer = RendererFactory.getInstance(ComposeRenderer::class)
      composeRenderer(project, composableName, psiFile)
    }
) : Tool<ComposePreviewVisualComparisonJudgeToolArgs> {

  override val name: String = "compose_visual_comparison_judge"

  override val icon: AndroidToolIcon = AndroidToolIcon.COMPOSE_PREVIEW

  // Both display texts come from bundle keys, and composableName is their only argument.
  override fun getRunningDisplayText(args: ComposePreviewVisualComparisonJudgeToolArgs): String {
    return StudioGeminiBundle.message(
      "studio.bot.agent.tool.composeVisualComparison.running",
      args.composableName,
    )
  }

  override fun getCompletedDisplayText(
    args: ComposePreviewVisualComparisonJudgeToolArgs
  ): String {
    return StudioGeminiBundle.message(
      "studio.bot.agent.tool.composeVisualComparison.completed",
      args.composableName,
    )
  }

  @Suppress("UnstableApiUsage")
  override fun createHandler(
    context: ToolContext,
    args: ComposePreviewVisualComparisonJudgeToolArgs,
  ): ToolHandler {
    // A new Handler is built for every invocation, so each run gets its own comparison state, and
    // that state starts at Idle.
    return Handler(context, args, renderAction)
  }

  @Suppress("UnstableApiUsage")
  private class Handler(
    private val context: ToolContext,
    private val args: ComposePreviewVisualComparisonJudgeToolArgs,
    private val renderAction: suspend (Project, String, VirtualFile) -> ComposeRenderer.ComposeRendererResponse,
  ) : VisualComparisonToolHandler {

    override val composableName: String = args.composableName

    /**
     * The state moves from Idle to Rendering, then to either Ready or Failure. The public
     * comparisonState is a read-only view of this flow.
     */
    private val _comparisonState =
      MutableStateFlow<VisualComparisonState>(VisualComparisonState.Idle)
    override val comparisonState: StateFlow<VisualComparisonState> = _comparisonState

    override suspend fun handle(): Response {
      val project = context.project

      // With refreshIfNeeded set to true, VfsUtil refreshes the virtual file system before giving
      // up on the path. A path that still cannot be resolved ends the run with ERR_FILE_NOT_FOUND.
      val file =
        VfsUtil.findFile(Paths.get(args.filePath), true)
          ?: run {
              val message = "File could not be found: ${args.filePath}"
              _comparisonState.value = VisualComparisonState.Failure(message)
              return Response.error(message, Response.ToolExecutionStatus.ERR_FILE_NOT_FOUND)
            }

            // The exclusion query reads project state, so it runs inside a read action.
            if (
              readAction { AiExcludeService.getInstance(project).isFileExcluded(file) }
            ) {
              val message = "File blocked by aiexclude"
              _comparisonState.value = VisualComparisonState.Failure(message)
              return Response.error(message, Response.ToolExecutionStatus.ERR_FILE_BLOCKED_BY_AI_EXCLUDE)
            }
            
            // Rendering is set only after the source file has been found and has passed the
            // exclusion check.
            _comparisonState.value = VisualComparisonState.Rendering
            val renderResponse = renderAction(project, args.composableName, file)
            // The when expression handles both renderer outcomes. A Success whose image copy is
            // null falls through to the elvis branch and is reported as its own error.
            val renderedImage = when (renderResponse) {
                 is ComposeRenderer.ComposeRendererResponse.Success -> {
                      renderResponse.renderResult.renderedImage.copy
                 }
                 is ComposeRenderer.ComposeRendererResponse.Error -> {
                      val message = renderResponse.errorMessage
                      _comparisonState.value = VisualComparisonState.Failure(message)
                      return Response.error(message, Response.ToolExecutionStatus.ERROR_OCCURRED)
                 }
            } ?: run {
                val msg = "Failed to get image copy"
                _comparisonState.value = VisualComparisonState.Failure(msg)
                return Response.error(msg, Response.ToolExecutionStatus.ERROR_OCCURRED)
            }

        // The golden screenshot is subject to the same exclusion rules as the source file.
        val goldenFile = VfsUtil.findFile(Paths.get(args.goldenScreenshotPath), true)
        // The exclusion check runs only when the VFS resolves the golden path. If the path does
        // not resolve, the outcome depends on readImageFile, and a null result there is reported
        // as not found.
        if (
          goldenFile != null &&
            readAction { AiExcludeService.getInstance(project).isFileExcluded(goldenFile) }
        ) {
          val message = "File blocked by aiexclude"
          _comparisonState.value = VisualComparisonState.Failure(message)
          return Response.error(message, Response.ToolExecutionStatus.ERR_FILE_BLOCKED_BY_AI_EXCLUDE)
        }

        // Read golden screenshot bytes from disk.
        val (goldenImageData, goldenMimeType) =
          readImageFile(args.goldenScreenshotPath)
            ?: run {
                val message =
                    "Golden screenshot not found at: ${args.goldenScreenshotPath}"
                _comparisonState.value = VisualComparisonState.Failure(message)
                return Response.error(message, Response.ToolExecutionStatus.ERR_FILE_NOT_FOUND)
              }

        // ImageIO.read returns null when no registered reader recognises the bytes, and that case
        // gets its own error. The decoding runs on the IO dispatcher.
        val goldenImage =
          withContext(Dispatchers.IO) {
              ImageIO.read(ByteArrayInputStream(goldenImageData))
            }
            ?: run {
                val message = "Failed to read golden screenshot as image"
                _comparisonState.value = VisualComparisonState.Failure(message)
                return Response.error(message, Response.ToolExecutionStatus.ERROR_OCCURRED)
              }
            
        // Ready holds both decoded images and is published before the model is called. It stays
        // Ready whatever the model later returns, because none of the later branches change the
        // state.
        _comparisonState.value = VisualComparisonState.Ready(renderedImage, goldenImage)

        // The rendered bytes are labelled as PNG in the prompt. The golden bytes keep the MIME
        // type that readImageFile returned alongside them.
        val currentImageBytes = renderedImage.getImageBytes()

        val promptBuilder = PromptBuilderImpl(project)
        // The blob order matters. The prompt text calls the first image the current rendering and
        // the second the golden one, so swapping the two blob calls would invert the description.
        promptBuilder.userMessage {
          this.text(
            """
                  Compare these two images: the first one is the current rendering, and the second one is the target rendering (golden image).
                  Provide a detailed description of all visual discrepancies, including differences in element positions, sizes, fonts, spacing, and colors.
                  Your role is purely to describe the differences between the two renderings.
                  If they are identical, just say "The images match."
                  """
              .trimIndent(),
            emptyList(),
          )
          this.blob(currentImageBytes, MimeType.PNG, emptyList(), emptyMap())
          this.blob(goldenImageData, goldenMimeType, emptyList(), emptyMap())
        }

        // The check looks at two things: any chunk that lists files it used, and any context
        // message with files that were not attached by the user. The prompt built here adds no
        // files itself, so the check only trips if the builder attaches some.
        val prompt = promptBuilder.build()

                // A prompt that used any files as context may only be sent when context sharing is enabled.
                val usedAnyFiles =
                  prompt.messages.any { message ->
                    message.chunks.any { it.filesUsed.isNotEmpty() } ||
                      (message is Prompt.ContextMessage && message.files.any { !it.attachedByUser })
                  }
                // error() throws an IllegalStateException here, outside the try below. The
                // exception propagates out of handle instead of being turned into an error
                // Response.
                if (usedAnyFiles && !ContextSharingSettingsProvider.isContextSharingAllowed(project)) {
                  error("User has not enabled context sharing. This setting must be checked before building a prompt that used any files as context.")
                }

                // When the invocation context has no model, the run returns an error immediately,
                // without calling the model.
                val model: Model =
                  context.invocationContext.model
                    ?: return Response.error("No access to AI model. Please check configuration.", Response.ToolExecutionStatus.ERROR_OCCURRED)

                // Any Exception thrown while generating or collecting text becomes an
                // ERROR_OCCURRED response. If the exception has no message, the text after the
                // prefix is empty.
                return try {
                  val response = model.generateContent(prompt)
                  val verdict = response.collectText()

                  // Only a truly empty string counts as an empty verdict. A whitespace-only reply
                  // passes isEmpty and is returned as a success.
                  if (verdict.isEmpty()) {
                    Response.error("Model returned an empty verdict.", Response.ToolExecutionStatus.ERROR_OCCURRED)
                  } else {
                    Response.success(verdict)
                  }
                } catch (e: Exception) {
                  Response.error(
                    "Error calling AI model: ${e.message ?: ""}",
                    Response.ToolExecutionStatus.ERROR_OCCURRED,
                  )
                }
    }
  }
}
