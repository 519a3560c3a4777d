/*
 * Writes an agent-supplied full text into a file on disk as one tool call step, creating the file
 * first when it does not exist. `run` drives the flow: it finds or creates the file, gets a diff
 * from `checkAndParseFileChange`, asks for write permission and compares the document tracker's
 * checksum. It then applies the text inside a write command wrapped in a local history action,
 * saves, and records the new checksum. The step payload is republished at each stage, so it
 * gradually gains the new-file flag, the display name, the diff and, when the critic flag is on,
 * issue lists comparing analysis before and after the write. A newly created file is deleted again
 * on the check error, permission refusal and checksum mismatch exits.
 */
package com.google.aiplugin.agents.tools.write

import com.android.studio.ml.bot.StudioBotFlags
import com.android.studio.ml.metrics.AiCodeEditingActionListener
import com.android.tools.idea.studiobot.DiffInfo
import com.android.tools.idea.studiobot.applyDiffToDocument
import com.android.tools.idea.studiobot.getDiffInfo
import com.google.aiplugin.agents.AgentsCoreBundle
import com.google.aiplugin.agents.findVirtualFile
import com.google.aiplugin.agents.localhistory.DEFAULT_GEMINI_ACTIVITY_ID
import com.google.aiplugin.agents.tools.ToolFileInfoFactory
import com.google.aiplugin.agents.tools.UserApprovalProvider
import com.google.aiplugin.agents.tools.analyze.CriticIssueSummaryUtils
import com.google.aiplugin.agents.tools.analyze.FileCritic
import com.google.studiobot.agentsdk.io.AgentDocumentTracker
import com.google.studiobot.agentsdk.io.fileModifiedBySomeoneElse
import com.google.studiobot.agentsdk.permissions.FilePermission
import com.google.studiobot.agentsdk.permissions.FilePermissionRequest
import com.google.studiobot.agentsdk.permissions.PermissionChecker
import com.google.studiobot.agentsdk.tools.CriticResult
import com.google.studiobot.agentsdk.tools.ToolContext
import com.google.studiobot.agentsdk.tools.ToolHandler
import com.google.studiobot.agentsdk.trajectory.MutableToolCallStep
import com.google.studiobot.agentsdk.trajectory.Trajectory
import com.google.studiobot.datamodel.tools.Response
import com.google.studiobot.datamodel.tools.ToolExecutionStatus
import com.intellij.history.LocalHistory
import com.intellij.history.LocalHistoryAction
import com.intellij.openapi.application.runReadAction
import com.intellij.openapi.application.writeAction
import com.intellij.openapi.command.WriteCommandAction
import com.intellij.openapi.editor.Document
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.roots.ProjectFileIndex
import com.intellij.openapi.vfs.ReadonlyStatusHandler
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.VirtualFileSystem
import java.io.File
import java.io.IOException

internal class WriteFileHandler(
  private val context: ToolContext,
  internal val args: WriteFileToolArgs,
  private val localFileSystem: VirtualFileSystem,
) : ToolHandler {

  /**
   * Outcome of checkAndParseFileChange; run returns early on Error and NoChangeNeeded and
   * continues only with the document and diff carried by Ok.
   */
  sealed interface FileCheckResult {
    class Ok(val document: Document, val diffInfo: DiffInfo) : FileCheckResult

    class Error(val message: String, val executionStatus: ToolExecutionStatus) : FileCheckResult

    class NoChangeNeeded(val message: String) : FileCheckResult
  }

  /**
   * The document is fetched under a read action. The identical-text shortcut is skipped for new
   * files, so writing empty text into a freshly created empty file still yields Ok with a diff.
   */
  fun checkAndParseFileChange(
    virtualFile: VirtualFile,
    newText: String,
    isNewFile: Boolean,
  ): FileCheckResult {

    val document =
      runReadAction { FileDocumentManager.getInstance().getDocument(virtualFile) }
        ?: return FileCheckResult.Error(
          "could not get document",
          ToolExecutionStatus.ERR_FILE_NOT_FOUND,
        )

    // If the content is already a match, then there's nothing to do.
    if (!isNewFile && newText == document.text) {
      return FileCheckResult.NoChangeNeeded("new text is identical to the file's current contents")
    }

    return FileCheckResult.Ok(document = document, diffInfo = getDiffInfo(document.text, newText))
  }

  override suspend fun run(step: MutableToolCallStep, trajectory: Trajectory) {
    val project = context.project

    // Publishing the bare args first means the step shows what was requested even if locating or
    // creating the file fails.
    val initialPayload = WriteFileToolPayload(args)
    step.updatePayload(initialPayload)

    // Refreshing lets a file created outside the IDE since the last sync be found, instead of
    // being treated as new and created again.
    val existingVirtualFile = findVirtualFile(args.absolutePath, localFileSystem, refresh = true)
    val isNewFile = existingVirtualFile == null
    val payload = initialPayload.copy(isNewFile = isNewFile)
    step.updatePayload(payload)

    // Creation can fail in two ways: createFile throws an IOException, whose message goes into the
    // response, or it returns null.
    val virtualFile =
      existingVirtualFile
        ?: try {
          createFile(localFileSystem, args.absolutePath)
        } catch (e: IOException) {
          step.setResponse(
            Response.error("could not create file: ${e.message}", ToolExecutionStatus.ERR_IO_EXCEPTION)
          )
          return
        }
        ?: run {
          step.setResponse(Response.error("could not create file", ToolExecutionStatus.ERR_IO_EXCEPTION))
          return
        }

    val fileInfo = ToolFileInfoFactory.fromVirtualFile(virtualFile, project)
    var updatedPayload = payload.copy(displayName = fileInfo.displayName)
    step.updatePayload(updatedPayload)

    val checkResult = checkAndParseFileChange(virtualFile, args.text, isNewFile)
    val okResult =
      when (checkResult) {
        is FileCheckResult.Error -> {
          // Removing the file just created keeps a failed call from leaving an empty file behind.
          if (isNewFile) {
            // Delete the file if it was newly created
            writeAction { virtualFile.delete(this@WriteFileHandler) }
          }
          step.setResponse(Response.error(checkResult.message, checkResult.executionStatus))
          return
        }
        is FileCheckResult.NoChangeNeeded -> {
          step.setResponse(Response.success("file already contains the specified content"))
          return
        }
        is FileCheckResult.Ok -> checkResult
      }
    val document = okResult.document
    val diffInfo = okResult.diffInfo

    updatedPayload = updatedPayload.copy(diffInfo = diffInfo)
    step.updatePayload(updatedPayload)

    val writeFileRequest =
      FilePermissionRequest(
        context = PermissionChecker.Context(context.project, context.permissionChecker),
        pathOrUrl = args.absolutePath,
        operation = FilePermission.FileOperation.WRITE,
        virtualFile = virtualFile,
      )

    val requestIsApproved = context.isPermissionApproved(step, writeFileRequest)

    // On refusal run returns without setting a response of its own.
    if (!requestIsApproved) {
      if (isNewFile) {
        // Delete the file if it was newly created
        writeAction { virtualFile.delete(this@WriteFileHandler) }
      }
      return
    }

    // Check if the file wasn't modified by others before writing changes to it.
    val documentTracker = context.documentTracker
    // The check runs only when the tracker holds a checksum for this path. A new file is given -1,
    // so if a checksum was recorded earlier and the file has since been deleted, the two values
    // differ and the write is refused.
    documentTracker.getChecksum(args.absolutePath)?.let { expectedChecksum ->
      val actualChecksum = if (isNewFile) -1L else AgentDocumentTracker.calculateChecksum(document.text)
      if (actualChecksum != expectedChecksum) {
        if (isNewFile) {
          // Delete the file if it was newly created
          writeAction { virtualFile.delete(this@WriteFileHandler) }
        }
        return@run step.setResponse(fileModifiedBySomeoneElse(Response, args.absolutePath))
      }
    }

    // Check for errors before writing changes to the file.
    val fileResultBefore = if (StudioBotFlags.getInstance().isAgentCriticEnabled()) {
      FileCritic.analyzeFile(project, virtualFile)
    } else {
      null
    }

    // modify the document inside a write command
    val localHistoryLabel = "Agent Mode - write file"
    AiCodeEditingActionListener.setCodeEditingAction(
      AiCodeEditingActionListener.CodeEditingAction.AI_CODE_GENERATION
    )
    // Local history groups the edit under one labelled action, and finishing it in finally closes
    // the action even if the write command throws.
    val localHistoryAction: LocalHistoryAction =
      LocalHistory.getInstance().startAction(localHistoryLabel, DEFAULT_GEMINI_ACTIVITY_ID)
    try {
      WriteCommandAction.runWriteCommandAction(
        project,
        AgentsCoreBundle.message(
          "sml.studiobot.tools.file.edit.command.name",
          File(args.absolutePath).name,
        ),
        null,
        {
          // Read-only status is cleared only for files in project content; other files are edited
          // without that step.
          if (ProjectFileIndex.getInstance(project).isInContent(virtualFile)) {
            ReadonlyStatusHandler.getInstance(project).ensureFilesWritable(listOf(virtualFile))
          }
          // The whole new text is applied as a diff against the document, then saved at once so
          // the file on disk matches before the checksum is recorded.
          applyDiffToDocument(document, args.text)
          FileDocumentManager.getInstance().saveDocument(document)
          if (fileResultBefore != null) {
            FileCritic.flushDocumentEdits(project, document)
          }
        },
      )
    } finally {
      localHistoryAction.finish()
    }

    // Storing the checksum of the text just written lets the next write to this path detect edits
    // made in between.
    documentTracker.setChecksum(args.absolutePath, AgentDocumentTracker.calculateChecksum(document.text))

    // Warnings already reported earlier in the trajectory for this path are passed along so
    // analyzeChanges can take them into account.
    val previousWarnings = FileCritic.getPreviouslyIntroducedWarnings(trajectory, args.absolutePath)
    val criticResult =
      fileResultBefore?.let {
        FileCritic.analyzeChanges(project, virtualFile, it, previousWarnings = previousWarnings)
      }
    // Without critic analysis the response is just the plain confirmation.
    val response = criticResult?.describe("file was written", project, virtualFile) ?: "file was written"
    if (criticResult != null) {
      val introduced = criticResult.introduced.map { issue -> FileCritic.toCriticIssue(issue) }
      val fixed = criticResult.fixed.map { issue -> FileCritic.toCriticIssue(issue) }
      val stillPresent =
        criticResult.stillPresent.map { issue -> FileCritic.toCriticIssue(issue) }

      // The header is built with the AutoApproved status, whatever the permission prompt did.
      updatedPayload = updatedPayload.copy(criticResult = CriticResult(
        introduced = introduced,
        fixed = fixed,
        stillPresent = stillPresent,
        header = CriticIssueSummaryUtils.getHeaderText(
          introduced,
          fixed,
          stillPresent,
          UserApprovalProvider.ApprovalStatus.AutoApproved,
        ),
      ),
      )
      step.updatePayload(updatedPayload)
    }

    step.setResponse(Response.success(response))
  }
}
