/*
 * Serves a read-file tool call. It resolves the path to a virtual file, applies aiexclude and,
 * when the permission-model flag is off, project and gitignore exclusion, then waits for a
 * permission decision. It returns either image bytes as a blob or document text, optionally cut to
 * a 1-based inclusive line range. Progress is published through a StateFlow that moves from
 * Initializing to Invoked and ends in Read or Error. handle wraps doHandle so that a cancellation
 * while a prompt is pending leaves the state Rejected rather than still asking.
 */
package com.google.aiplugin.agents.tools.read

import com.android.studio.ml.bot.StudioBotFlags
import com.android.tools.idea.studiobot.Blob
import com.android.tools.idea.studiobot.MimeType
import com.android.tools.idea.studiobot.mimetype.forVirtualFile
import com.android.tools.idea.studiobot.mimetype.isImage
import com.google.aiplugin.agents.Response
import com.google.aiplugin.agents.Response.ToolExecutionStatus
import com.google.aiplugin.agents.findVirtualFile
import com.google.aiplugin.agents.getAndWaitForPermission
import com.google.aiplugin.agents.navigateToPath
import com.google.aiplugin.agents.tools.SettableApprovalProvider
import com.google.aiplugin.agents.tools.ToolContext
import com.google.aiplugin.agents.tools.ToolFileInfoFactory
import com.google.aiplugin.agents.tools.UserApprovalProvider.ApprovalStatus
import com.google.studiobot.agentsdk.io.AgentDocumentTracker
import com.google.studiobot.agentsdk.permissions.AiExcludeService
import com.google.studiobot.agentsdk.permissions.AiExcludeService.ExclusionStatus
import com.google.studiobot.agentsdk.permissions.FilePermission
import com.google.studiobot.agentsdk.permissions.FilePermissionRequest
import com.google.studiobot.agentsdk.permissions.PermissionChecker
import com.intellij.openapi.application.invokeAndWaitIfNeeded
import com.intellij.openapi.application.runReadAction
import com.intellij.openapi.editor.Document
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.util.TextRange
import com.intellij.openapi.vfs.VirtualFileSystem
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * An implementation of [ReadFileToolHandlerV1] that reads a file and returns the content.
 */
class ReadFileHandlerImpl(
  val context: ToolContext,
  private val localFileSystem: VirtualFileSystem,
  override val args: ReadFileToolV1.Args,
  override val approvalProvider: SettableApprovalProvider? = context.userApprovalProvider as? SettableApprovalProvider,
): ReadFileToolHandlerV1 {
  private var readFileName: String? = null

  /**
   * Only this class writes the flow; observers get the read-only view exposed below.
   */
  private val _state =
    MutableStateFlow<ReadFileHandlerState>(ReadFileHandlerState.Initializing)

  override val state = _state.asStateFlow()

  override val onFileClick: () -> Unit = {
    navigateToPath(context.project, args.absolutePath, args.startLine, localFileSystem, false)
  }

  override suspend fun handle(): Response {
    try {
      return doHandle()
    } catch (e: CancellationException) {
      // If cancellation arrives while the last state still shows AskForPermission, it is turned
      // into Rejected so an observer is not left showing an open prompt. The exception is then
      // rethrown so coroutine cancellation keeps propagating.
      val lastState = _state.value
      if (
        lastState is ReadFileHandlerState.Read &&
        lastState.approvalStatus is ApprovalStatus.AskForPermission
      ) {
        _state.value = lastState.copy(approvalStatus = ApprovalStatus.Rejected)
      } else if (
        lastState is ReadFileHandlerState.Invoked &&
          lastState.approvalStatus is ApprovalStatus.AskForPermission
      ) {
        _state.value = lastState.copy(approvalStatus = ApprovalStatus.Rejected)
      }
      throw e
    }
  }

  private suspend fun doHandle(): Response {
    // When no file resolves, the handler returns before any state change, so the state stays
    // Initializing.
    val virtualFile =
      args.absolutePath.findVirtualFile(localFileSystem, refresh = true)
        ?: return Response.error("file not found", ToolExecutionStatus.ERR_FILE_NOT_FOUND)

    val project = context.project

    val fileInfo = ToolFileInfoFactory.fromVirtualFile(virtualFile, project)
    _state.value = ReadFileHandlerState.Invoked(fileInfo)

    val exclusionStatus = runReadAction {
      AiExcludeService.getInstance(project).getExclusionStatus(virtualFile)
    }
    // An aiexclude match blocks the read whatever the flag value is.
    if (exclusionStatus == ExclusionStatus.EXCLUDED_BY_AIEXCLUDE) {
      _state.value =
        ReadFileHandlerState.Error(fileInfo, ToolExecutionStatus.ERR_FILE_BLOCKED_BY_AI_EXCLUDE)
      return Response.error("file blocked by aiexclude", ToolExecutionStatus.ERR_FILE_BLOCKED_BY_AI_EXCLUDE)
    }

    // With the permission model off, files outside the project or VCS and gitignored files are
    // refused here. With it on, those cases go through the permission request below instead.
    if (!StudioBotFlags.getInstance().isPermissionModelEnabled()) {
      when (exclusionStatus) {
        ExclusionStatus.NOT_IN_PROJECT_OR_VCS -> {
          _state.value =
            ReadFileHandlerState.Error(fileInfo, ToolExecutionStatus.ERR_FILE_NOT_IN_PROJECT)
          return Response.error("file not in project", ToolExecutionStatus.ERR_FILE_NOT_IN_PROJECT)
        }
        ExclusionStatus.EXCLUDED_BY_GITIGNORE -> {
          _state.value =
            ReadFileHandlerState.Error(fileInfo, ToolExecutionStatus.ERR_FILE_BLOCKED_BY_GIT_IGNORE)
          return Response.error("file blocked by gitignore", ToolExecutionStatus.ERR_FILE_BLOCKED_BY_GIT_IGNORE)
        }
        else -> {}
      }
    }

    val request =
      FilePermissionRequest(
        context = PermissionChecker.Context(context.project, context.permissions),
        pathOrUrl = args.absolutePath,
        operation = FilePermission.FileOperation.READ,
        virtualFile = virtualFile,
      )
    // This suspends until a decision exists. Each interim status is republished as Invoked with
    // that status so the UI can show the prompt. Only Rejected stops the read; any other decision
    // continues.
    val approvalDecision =
      context.getAndWaitForPermission(
        request = request,
        addToIncomingPermissions = true,
        onStatusUpdate = { _state.value = ReadFileHandlerState.Invoked(fileInfo, it) },
      )
    if (approvalDecision == ApprovalStatus.Rejected) {
      _state.value =
        ReadFileHandlerState.Error(fileInfo, ToolExecutionStatus.ERR_USER_REJECTED_PROPOSAL)
      return Response.error(
        "User rejected the proposed file read",
        ToolExecutionStatus.ERR_USER_REJECTED_PROPOSAL,
      )
    }

    // A file with no detectable mime type is treated as UNKNOWN and so takes the text path.
    val mimeType = MimeType.forVirtualFile(project, virtualFile) ?: MimeType.UNKNOWN
    if (mimeType.isImage) {
      // Images skip the Document entirely, so the Read state carries an empty text and the blob.
      val bytes = virtualFile.contentsToByteArray()
      val blob = Blob(bytes, mimeType)
      _state.value = ReadFileHandlerState.Read(virtualFile, fileInfo, "", blob, approvalDecision)
      return Response.success(
        content = "Read ${bytes.size} bytes successfully.",
        blob = blob,
        status = ToolExecutionStatus.OK,
      )
    }

    // A file with no Document is reported with ERR_FILE_NOT_FOUND.
    val document =
      runReadAction<Document?> { FileDocumentManager.getInstance().getDocument(virtualFile) }
        ?: run {
          _state.value =
            ReadFileHandlerState.Error(fileInfo, ToolExecutionStatus.ERR_FILE_NOT_FOUND)
          return Response.error("could not get document", ToolExecutionStatus.ERR_FILE_NOT_FOUND)
        }

    // A document with unsaved edits is returned as shown in the editor. A saved one is first
    // reloaded from disk, blocking on the UI thread, so that on-disk changes are picked up.
    if (!FileDocumentManager.getInstance().isDocumentUnsaved(document)) {
      invokeAndWaitIfNeeded {
        FileDocumentManager.getInstance().reloadFromDisk(document)
      }
    }

    readFileName = virtualFile.name
    val fullText = runReadAction<String> { document.text }

    // Always store the checksum of the entire file, even when only a line range is returned.
    context.invocationContext.documentTracker.setChecksum(
      args.absolutePath,
      AgentDocumentTracker.calculateChecksum(fullText),
    )

    // When both bounds are -1, the whole file is returned. Otherwise the bounds are clamped. For a
    // 120-line file, startLine 0 becomes 1 and endLine 500 becomes 120. startLine 150 with endLine
    // -1 gives 150 > 120 and the error below.
    val text =
      if (args.startLine == -1 && args.endLine == -1) {
        fullText
      } else {
        val totalLines = document.lineCount
        val startLine = if (args.startLine >= 1) args.startLine else 1
        val endLine =
          if (args.endLine != -1 && args.endLine <= totalLines) args.endLine else totalLines

        if (startLine > endLine) {
          _state.value =
            ReadFileHandlerState.Error(fileInfo, ToolExecutionStatus.ERR_INVALID_LINE_RANGE)
          return Response.error("line range specified is invalid", ToolExecutionStatus.ERR_INVALID_LINE_RANGE)
        }

        runReadAction<String> {
          // The 1-based inclusive lines are converted to 0-based Document indices.
          // getLineEndOffset stops before the line separator, so the final line's newline is not
          // included.
          val startOffset = document.getLineStartOffset(startLine - 1)
          val endOffset = document.getLineEndOffset(endLine - 1)
          document.getText(TextRange(startOffset, endOffset))
        }
      }

    // Text reads carry a null blob, the reverse of the image case.
    _state.value = ReadFileHandlerState.Read(virtualFile, fileInfo, text, null, approvalDecision)
    return Response.success(content = text)
  }
}
