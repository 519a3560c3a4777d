/*
 * Reads a file for the agent in a fixed order: find the file, stop if aiexclude blocks it, ask for
 * read permission, then return an image as a blob or text from the file's document. Each failure
 * sets an error response and returns. The payload first holds only the arguments, and is then
 * replaced with one that adds the display name, plus the blob for images.
 */
package com.google.aiplugin.agents.tools.read

import com.android.tools.idea.studiobot.MimeType
import com.android.tools.idea.studiobot.mimetype.forVirtualFile
import com.android.tools.idea.studiobot.mimetype.isImage
import com.google.studiobot.agentsdk.io.AgentDocumentTracker
import com.google.studiobot.agentsdk.permissions.AiExcludeService
import com.google.studiobot.agentsdk.permissions.FilePermission.FileOperation
import com.google.studiobot.agentsdk.permissions.FilePermissionRequest
import com.google.studiobot.agentsdk.permissions.PermissionChecker
import com.google.studiobot.agentsdk.tools.ToolContext
import com.google.studiobot.agentsdk.tools.ToolHandler
import com.google.studiobot.agentsdk.trajectory.MutableToolCallStep
import com.google.studiobot.agentsdk.trajectory.Trajectory
import com.google.studiobot.agentsdk.utils.findVirtualFile
import com.google.studiobot.agentsdk.utils.getDisplayFileName
import com.google.studiobot.datamodel.tools.Response
import com.google.studiobot.datamodel.tools.ToolExecutionStatus
import com.intellij.openapi.application.readAction
import com.intellij.openapi.fileEditor.FileDocumentManager

/** Runs one read_file call: returns the file's text, or lines of it, or the image it holds. */
class ReadFileToolHandler(val context: ToolContext, val args: ReadFileArgs) : ToolHandler {
  override suspend fun run(step: MutableToolCallStep, trajectory: Trajectory) {
    step.updatePayload(ReadFilePayload(args))
    val project = context.project
    // File, document and text lookups are wrapped in readAction so they run under the platform's
    // read lock.
    val file = readAction { findVirtualFile(args.absolutePath) }
    if (file == null) {
      step.setResponse(Response.error("file not found", ToolExecutionStatus.ERR_FILE_NOT_FOUND))
      return
    }
    val status = readAction { AiExcludeService.getInstance(project).getExclusionStatus(file) }
    if (status == AiExcludeService.ExclusionStatus.EXCLUDED_BY_AIEXCLUDE) {
      step.setResponse(
        Response.error(
          "file blocked by aiexclude",
          ToolExecutionStatus.ERR_FILE_BLOCKED_BY_AI_EXCLUDE,
        )
      )
      return
    }
    val request =
      FilePermissionRequest.request(
        PermissionChecker.Context(project, context.permissionChecker),
        file,
        FileOperation.READ,
      )
    // When permission is not approved, this method returns without setting a response of its own.
    if (!context.isPermissionApproved(step, request)) return
    val displayName = readAction { getDisplayFileName(file, project) }

    val mimeType = MimeType.forVirtualFile(project, file)
    // Images skip the document and the checksum: their raw bytes become a blob, and a 2048-byte
    // image answers "Read 2048 bytes successfully."
    if (mimeType != null && mimeType.isImage) {
      val bytes = file.contentsToByteArray()
      val blob = context.blobFactory.createBlob(bytes, mimeType.mimeType)
      step.updatePayload(ReadFilePayload(args, displayName = displayName, blob = blob))
      step.setResponse(Response.success("Read ${bytes.size} bytes successfully.", listOf(blob)))
      return
    }
    val document = readAction { FileDocumentManager.getInstance().getDocument(file) }
    if (document == null) {
      step.setResponse(
        Response.error("could not get document", ToolExecutionStatus.ERR_FILE_NOT_FOUND)
      )
      return
    }
    step.updatePayload(ReadFilePayload(args, displayName = displayName))
    val text = readAction { document.text }
    // The checksum covers the whole file, also when only some lines are returned.
    context.documentTracker.setChecksum(
      args.absolutePath,
      AgentDocumentTracker.calculateChecksum(text),
    )
    // The whole text is returned only when both bounds are -1; giving either bound makes the text
    // split into lines.
    if (args.startLine == -1 && args.endLine == -1) {
      step.setResponse(Response.success(text))
      return
    }
    val lines = text.lines()
    val startLine = if (args.startLine >= 1) args.startLine else 1
    val endLine = if (args.endLine != -1 && args.endLine <= lines.size) args.endLine else lines.size
    if (startLine > endLine) {
      step.setResponse(
        Response.error(
          "line range specified is invalid",
          ToolExecutionStatus.ERR_INVALID_LINE_RANGE,
        )
      )
      return
    }
    // subList takes a 0-based start and an exclusive end, so (startLine - 1, endLine) returns
    // lines startLine through endLine inclusive, joined again with "\n".
    step.setResponse(Response.success(lines.subList(startLine - 1, endLine).joinToString("\n")))
  }
}
