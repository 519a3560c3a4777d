/*
 * Builds a text prompt from the tool arguments, sends it to a Gemini image model chosen by image
 * type, and writes each PNG or JPEG blob in the streamed reply into the project inside a write
 * command. Each written image replaces the handler's state with a DiffComputed value, adds a
 * FileChange, and appends a line giving either the absolute path or the drawable resource id. The
 * handler returns success with those lines joined. It returns an error response when there is no
 * base path, no model, no image, or a caught exception.
 */
package com.android.studio.ml.npa.tools

import com.android.studio.ml.StatusRuntimeException
import com.android.studio.ml.aistudio.GeminiModel
import com.android.studio.ml.aistudio.GeminiModels
import com.android.studio.ml.bot.configuration.GeminiApiKeyService
import com.android.tools.idea.flags.StudioFlags
import com.android.tools.idea.studiobot.Content
import com.android.tools.idea.studiobot.DiffInfo
import com.android.tools.idea.studiobot.FileChange
import com.android.tools.idea.studiobot.GenerationConfig
import com.android.tools.idea.studiobot.MimeType
import com.android.tools.idea.studiobot.configuration.ContextSharingSettingsProvider
import com.android.tools.idea.studiobot.prompts.Prompt
import com.android.tools.idea.studiobot.prompts.impl.PromptBuilderImpl
import com.google.aiplugin.agents.Response
import com.google.aiplugin.agents.tools.SettableApprovalProvider
import com.google.aiplugin.agents.tools.ToolContext
import com.google.aiplugin.agents.tools.ToolFileInfoFactory
import com.google.aiplugin.agents.tools.UserApprovalProvider
import com.google.aiplugin.agents.tools.write.SingleFileEditHandler
import com.google.aiplugin.agents.tools.write.SingleFileEditHandlerState
import com.intellij.openapi.command.WriteCommandAction
import com.intellij.openapi.util.Computable
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VfsUtil
import com.intellij.openapi.vfs.VirtualFile
import java.io.File
import javax.imageio.ImageIO
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.onEach

/**
 * A SingleFileEditHandler that generates an image with Gemini and writes it into the project.
 */
@Suppress("UnstableApiUsage")
class GenerateImageToolV1Handler(
  override val toolName: String,
  val context: ToolContext,
  override val args: GenerateImageArgsV1,
): SingleFileEditHandler {
  /**
   * Starts as Initializing and is overwritten once per written image, so after several images the
   * state holds only the last image's DiffComputed.
   */
  private val _state = MutableStateFlow<SingleFileEditHandlerState>(SingleFileEditHandlerState.Initializing)
  override val state: StateFlow<SingleFileEditHandlerState> = _state.asStateFlow()

  /**
   * Null whenever the context's approval provider is not a SettableApprovalProvider.
   */
  override val approvalProvider: SettableApprovalProvider?
    get() = context.userApprovalProvider as? SettableApprovalProvider

  override suspend fun handle(): Response? {
    // The base path is the root for every output folder, so without it the handler returns before
    // any model call.
    val basePath = context.project.basePath ?: return Response.error("No project base path", Response.ToolExecutionStatus.ERROR_OCCURRED)
    // UI_DESIGN gets a long design brief with the name, description and style. Every other type
    // gets a short prompt that also carries the width and height, which exist only as prompt text
    // and are never checked against the returned image.
    val promptText = if (args.imageType == ImageTypeV1.UI_DESIGN) {
        """
        |The goal for this generation is to create a high-fidelity Android UI design that will serve as the absolute source of truth for a Coder Agent to prototype and build the application.
        |
        |Create exactly 1 image consisting of the UI designs required to build the app. By default, focus exclusively on a standard smartphone view. However, if the "UI Design Description" provided below explicitly mentions a "tablet" or a "foldable" device, you must also include those form factors adapted and displayed side-by-side with the smartphone view.
        |
        |Arrange the required devices side-by-side facing directly forward in a straight-on front view. Perfectly flat straight camera angle, no 3D tilt, no perspective, perpendicular to the camera. GENERATE ONLY THE UI DESIGN. DO NOT HAVE ANYTHING ELSE IN THE IMAGES—no hands, no environments, no decorative elements, just the pure UI screens against a solid background.
        |
        |The adaptive UI showcases an 'Expressive' design language featuring vibrant colors and truly edge-to-edge layouts with content flowing behind transparent status and navigation bars, spacious padding, and large corner radii. The clean and accessible interface utilizes Material Symbols Rounded icons and Expressive components like Carousel layouts, SplitButtons, and Large Floating Action Buttons with visually dynamic elements implying fluid MotionScheme physics.
        |
        |Apply these guidelines to the following UI Design concept:
        |
        |UI Design Name: ${args.imageName}
        |UI Design Description: ${args.imageContentDescription}
        |UI Design Style: ${args.imageStyle}
        """.trimMargin()
    } else {
        """
        |Generate an image ${args.imageName} with size ${args.imageWidth}*${args.imageHeight} pixels,
        |**in the style of ${args.imageStyle}**.
        |The image should match the description: ${args.imageContentDescription}.
        """.trimMargin()
    }
    val promptBuilder = PromptBuilderImpl(context.project)
    promptBuilder.userMessage{
      text(promptText, emptyList())
    }
    val prompt = promptBuilder.build()
    
    // True if any chunk lists files it used, or any context message holds a file the user did not
    // attach.
    val hasUsedAnyFiles = prompt.messages.any { message ->
      (message.chunks.any { chunk -> chunk.filesUsed.isNotEmpty() } ||
       (message is Prompt.ContextMessage && message.files.any { file -> !file.attachedByUser }))
    }
    // Kotlin's error() throws IllegalStateException, and this line sits outside the try blocks, so
    // the exception leaves handle instead of becoming an error Response.
    if (hasUsedAnyFiles && !ContextSharingSettingsProvider.isContextSharingAllowed(context.project)) {
      error("User has not enabled context sharing. This setting must be checked before building a prompt that used any files as context.")
    }
    // An IllegalArgumentException raised while resolving the flag's model id or constructing the
    // model is returned as an error Response carrying its message.
    val geminiModel = try {
      if (args.imageType == ImageTypeV1.UI_DESIGN) {
        GeminiModel(
          GeminiModels.fromId(StudioFlags.NPA_MOCKUP_IMAGE_GENERATION_MODEL_NAME.get()),
          apiKeyProvider = { GeminiApiKeyService.getInstance().geminiApiKey }
        )
      } else {
        GeminiModel(
          GeminiModels.fromId(StudioFlags.NPA_ICON_IMAGE_GENERATION_MODEL_NAME.get()),
          apiKeyProvider = { GeminiApiKeyService.getInstance().geminiApiKey }
        )
      }
    } catch (e: IllegalArgumentException) {
      return Response.error(e.message, Response.ToolExecutionStatus.ERROR_OCCURRED)
    }
    try {
      // Holds one result line per saved image. Its size also numbers the names of later files, so
      // it must only grow after a successful write.
      val imageIds: MutableList<String> = mutableListOf()
      val fileChanges = mutableListOf<FileChange>()
      val response = geminiModel.generateContent(
        prompt,
        GenerationConfig(includeThoughts = false)
      )
      // flowOn(Dispatchers.IO) runs the upstream and the onEach body on the IO dispatcher. The
      // empty collect drives the flow, and any exception thrown inside it reaches the catch blocks
      // below.
      response
        .filterIsInstance<Content.BlobContent>()
        .onEach { content ->
          if (content.blob.mimeType != MimeType.PNG && content.blob.mimeType != MimeType.JPEG) {
            // Blobs of any other MIME type are skipped and add nothing to imageIds.
            return@onEach
          }
          val extension = if (content.blob.mimeType == MimeType.PNG) "png" else "jpg"
          // Icons go under the drawable resource folder. UI designs are redirected to input_images
          // at the project root.
          var relativeFilePath = "app/src/main/res/drawable"
          // The first saved image keeps imageName, and later ones get a suffix equal to the count
          // of earlier saved images. For example, "logo" is followed by "logo_1", then "logo_2". A
          // skipped or failed blob does not advance the count.
          val imageNameWithExt = if (args.imageType == ImageTypeV1.UI_DESIGN) {
            relativeFilePath ="input_images"
            args.imageName
          } else {
            args.imageName
          }.let { if (imageIds.isEmpty()) it else "${it}_${imageIds.size}" }

          // VFS changes must run in a write action. The lambda returns null if the base path is
          // not found or the folder cannot be created, and then the blob is skipped. A file that
          // already has the same name is reused and its contents are replaced.
          val file = WriteCommandAction.runWriteCommandAction(context.project, Computable<VirtualFile?> {
            val foundFile = LocalFileSystem.getInstance().findFileByPath(basePath) ?: return@Computable null
            val parentDir = VfsUtil.createDirectoryIfMissing(foundFile, relativeFilePath) ?: return@Computable null
            val file = parentDir.findChild("$imageNameWithExt.$extension") ?: parentDir.createChildData(this, "$imageNameWithExt.$extension")
            file.setBinaryContent(content.blob.data)
            file
          }) ?: return@onEach
          val ioFile =  File(file.path)
          val toolFileInfo = ToolFileInfoFactory.fromVirtualFile(file, context.project)
          // All fields are null because a binary image has no text diff. The same instance is
          // shared by the state and the FileChange.
          val diffInfo = DiffInfo(null, null, null, null, null)
          // ImageIO.read returns null when no installed reader can decode the bytes, and that null
          // is then passed on as the state's image.
          val image = ImageIO.read(content.blob.data.inputStream())

          // Records the written file, its tool info, an empty string, the empty diff and an
          // AutoApproved status, together with the decoded image.
          val newState = com.google.aiplugin.agents.tools.write.SingleFileEditHandlerState.DiffComputed(
            ioFile, 
            toolFileInfo,
            "",
            diffInfo,
            context.project,
            true, 
            UserApprovalProvider.ApprovalStatus.AutoApproved,
            image = image
          )
          _state.value = newState
          val fileChange = FileChange(
            session = context.invocationContext.sessionId,
            path = ioFile.toPath(),
            fileInfo = file,
            diffInfo = diffInfo,
            createdByAgent = true
          )
          fileChanges.add(fileChange)

          // UI designs are reported by absolute file path. Other images are reported by a resource
          // id, since drawable files are addressed by name.
          if (args.imageType == ImageTypeV1.UI_DESIGN) {
            imageIds += "UI design image absolute path: " + file.path
          } else {
            // The resource id matches the written file name without its extension.
            imageIds += "Resource id: R.drawable.$imageNameWithExt"
          }
        }
        .flowOn(Dispatchers.IO)
        .collect { }

      // Empty when the stream produced no PNG or JPEG blob, or when every write returned null.
      if (imageIds.isEmpty()) {
        return Response.error("No image generated", Response.ToolExecutionStatus.ERROR_OCCURRED)
      }
      // joinToString uses the default ", " separator, so several images come back as one
      // comma-separated line.
      return Response.success(imageIds.joinToString(), fileChanges = fileChanges)
    } catch (e: StatusRuntimeException) {
      // Caught before the general Exception handler so the status is placed ahead of the message.
      return Response.error(
        e.status.toString() + ": " + e.message,
        Response.ToolExecutionStatus.ERROR_OCCURRED,
      )
    } catch (e: Exception) {
      // Any other exception from the request, the flow or the file writes is reported with its
      // message.
      return Response.error(
        "The generate image request resulted in an error: ${e.message}",
        Response.ToolExecutionStatus.ERROR_OCCURRED,
      )
    } 
  }
}
