/*
 * Deletes one file for an agent tool call and records the outcome on the call step. The run method
 * resolves the path under a read action, rejects missing paths and directories, then asks the tool
 * context for delete permission before touching anything. It captures the file's text as a diff
 * against empty content and publishes it in the step payload. It then deletes the file inside a
 * write command wrapped in a named local history action. Afterwards it resets the tracked checksum
 * for the path and reports success.
 */
package com.google.aiplugin.agents.tools.write

import com.android.studio.ml.metrics.AiCodeEditingActionListener
import com.android.tools.idea.studiobot.DiffInfo
import com.android.tools.idea.studiobot.getDiffInfo
import com.android.tools.idea.studiobot.ToolFileInfo
import com.google.aiplugin.agents.findVirtualFile
import com.google.aiplugin.agents.localhistory.DEFAULT_GEMINI_ACTIVITY_ID
import com.google.aiplugin.agents.tools.ToolFileInfoFactory
import com.google.studiobot.agentsdk.permissions.FilePermission
import com.google.studiobot.agentsdk.permissions.FilePermissionRequest
import com.google.studiobot.agentsdk.permissions.PermissionChecker
import com.google.studiobot.agentsdk.tools.ToolContext
import com.google.studiobot.agentsdk.tools.ToolHandler
import com.google.studiobot.agentsdk.trajectory.MutableToolCallStep
import com.google.studiobot.agentsdk.trajectory.Trajectory
import com.google.studiobot.datamodel.tools.Response
import com.google.studiobot.datamodel.tools.ToolExecutionStatus
import com.intellij.history.LocalHistory
import com.intellij.openapi.application.runReadAction
import com.intellij.openapi.command.WriteCommandAction
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.vfs.VirtualFileSystem

/** Handler that deletes a single file. */
class DeleteFileHandler(
  private val context: ToolContext,
  internal val args: DeleteFileArgs,
  private val localFileSystem: VirtualFileSystem,
) : ToolHandler {

  override suspend fun run(step: MutableToolCallStep, trajectory: Trajectory) {
    val project = context.project

    // The payload is set with only the arguments first, so the step carries them even when an
    // early error return follows.
    step.updatePayload(DeleteFileToolPayload(args = args))

    // Lookup allows directories so that a directory path is found and reported with its own error
    // rather than as file not found.
    val file =
      runReadAction { findVirtualFile(args.absolutePath, localFileSystem, allowDirectories = true) }
        ?: run {
          step.setResponse(Response.error("file not found", ToolExecutionStatus.ERR_FILE_NOT_FOUND))
          return
        }

    if (file.isDirectory) {
      step.setResponse(
        Response.error("path is a directory, not a file", ToolExecutionStatus.ERR_FILE_IS_DIRECTORY)
      )
      return
    }

    // Ask for permission to delete the file.
    val request =
      FilePermissionRequest(
        PermissionChecker.Context(context.project, context.permissionChecker),
        args.absolutePath,
        java.io.File(args.absolutePath),
        FilePermission.FileOperation.DELETE,
        null,
        file,
      )

    // Early return if permission is denied
    if (!context.isPermissionApproved(step, request)) return

    val fileInfo: ToolFileInfo = ToolFileInfoFactory.fromVirtualFile(file, project)
    // Read the document text inside a read action.
    val originalContent = runReadAction {
      // When no document can be obtained for the file, the content counts as empty, so the diff
      // shows no removed lines.
      FileDocumentManager.getInstance().getDocument(file)?.text ?: ""
    }
    val diffInfo: DiffInfo = getDiffInfo(originalContent, "")
    val deleteFilePayload = DeleteFileToolPayload(args, fileInfo.displayName, diffInfo = diffInfo)

    step.updatePayload(deleteFilePayload)
    val localHistory = LocalHistory.getInstance()
    AiCodeEditingActionListener.setCodeEditingAction(
      AiCodeEditingActionListener.CodeEditingAction.AI_CODE_GENERATION
    )
    // The deletion is recorded in local history under this action's label, and the finally block
    // finishes the action even if the delete throws.
    val action = localHistory.startAction("Agent Mode - delete file", DEFAULT_GEMINI_ACTIVITY_ID)
    try {
      WriteCommandAction.runWriteCommandAction(context.project) { file.delete(this) }
    } finally {
      action.finish()
    }

    context.documentTracker.setChecksum(args.absolutePath, -1L)

    step.setResponse(Response.success("file was deleted"))
  }
}
