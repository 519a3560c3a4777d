/*
 * Deletes a file for an agent tool once it has been found, confirmed not to be a directory, passed
 * the exclusion checks and been approved, and does the delete inside a write command. Progress is
 * published through a state flow that moves from Initializing to Invoked to DiffComputed. The
 * DiffComputed state is then updated with the final approval decision. The public entry wraps the
 * work so that a cancellation while permission is still being asked for is recorded as Rejected
 * before the cancellation is rethrown. A successful deletion returns a FileChange flagged as
 * deleted.
 */
package com.google.aiplugin.agents.tools.write

import com.android.studio.ml.bot.StudioBotFlags
import com.android.studio.ml.metrics.AiCodeEditingActionListener
import com.android.tools.idea.studiobot.FileChange
import com.android.tools.idea.studiobot.getDiffInfo
import com.google.aiplugin.agents.Response
import com.google.aiplugin.agents.Response.ToolExecutionStatus
import com.google.aiplugin.agents.Response.ToolExecutionStatus.ERR_FILE_BLOCKED_BY_AI_EXCLUDE
import com.google.aiplugin.agents.Response.ToolExecutionStatus.ERR_FILE_BLOCKED_BY_GIT_IGNORE
import com.google.aiplugin.agents.Response.ToolExecutionStatus.ERR_FILE_IS_DIRECTORY
import com.google.aiplugin.agents.Response.ToolExecutionStatus.ERR_FILE_NOT_FOUND
import com.google.aiplugin.agents.Response.ToolExecutionStatus.ERR_FILE_NOT_IN_PROJECT
import com.google.aiplugin.agents.findVirtualFile
import com.google.aiplugin.agents.getPermissionApproval
import com.google.aiplugin.agents.localhistory.DEFAULT_GEMINI_ACTIVITY_ID
import com.google.aiplugin.agents.tools.SettableApprovalProvider
import com.google.aiplugin.agents.tools.ToolContext
import com.google.aiplugin.agents.tools.ToolFileInfoFactory
import com.google.aiplugin.agents.tools.UserApprovalProvider
import com.google.studiobot.agentsdk.permissions.AiExcludeService
import com.google.studiobot.agentsdk.permissions.FilePermission
import com.google.studiobot.agentsdk.permissions.FilePermissionRequest
import com.google.studiobot.agentsdk.permissions.PermissionChecker
import com.google.studiobot.agentsdk.utils.getDisplayFileName
import com.intellij.history.LocalHistory
import com.intellij.openapi.application.runReadAction
import com.intellij.openapi.command.WriteCommandAction
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.vfs.VirtualFileSystem
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Implementation of [DeleteFileHandlerV1] that actually deletes the file from the environment.
 */
class ActiveDeleteFileHandler(
  override val toolName: String,
  private val context: ToolContext,
  private val fileSystem: VirtualFileSystem,
  override val args: DeleteFileV1Args,
) : DeleteFileHandlerV1 {
  /**
   * Starts as Initializing; only this class writes it, and observers read it through the read-only
   * view below.
   */
  private val _state =
    MutableStateFlow<SingleFileEditHandlerState>(SingleFileEditHandlerState.Initializing)
  override val state = _state.asStateFlow()

  /**
   * Yields null when the context has no provider or its provider is not a
   * SettableApprovalProvider.
   */
  override val approvalProvider: SettableApprovalProvider?
    get() {
      val provider = context.userApprovalProvider
      return provider as? SettableApprovalProvider
    }

  override suspend fun handle(): Response {
    return try {
      _handle()
    } catch (e: CancellationException) {
      // Only a DiffComputed state still showing AskForPermission is turned into Rejected, so
      // observers are not left with an open prompt; any other state is left as it was, and the
      // exception is always rethrown.
      val lastState = _state.value
      if (
        lastState is SingleFileEditHandlerState.DiffComputed &&
          lastState.approvalStatus is UserApprovalProvider.ApprovalStatus.AskForPermission
      ) {
        _state.value =
          lastState.copy(
            approvalStatus = UserApprovalProvider.ApprovalStatus.Rejected,
          )
      }
      throw e
    }
  }

  private suspend fun _handle(): Response {
    val project = context.project
    val originalFile = File(args.absolutePath)
    val displayName = getDisplayFileName(args.absolutePath, project)
    _state.value =
      SingleFileEditHandlerState.Invoked(
        file = originalFile,
        project = project,
        displayName = displayName,
      )
    // The lookup runs under a read action, and a missing file returns ERR_FILE_NOT_FOUND before
    // any state beyond Invoked is set.
    val file =
      runReadAction { findVirtualFile(args.absolutePath, fileSystem, true) }
        ?: return Response.error("file not found", ERR_FILE_NOT_FOUND)
    if (file.isDirectory)
      return Response.error("path is a directory, not a file", ERR_FILE_IS_DIRECTORY)

    // An aiexclude match blocks the call whatever the flag says, while the not-in-project and
    // gitignore statuses are rejected only when the permission model is off.
    val exclusionStatus = AiExcludeService.getInstance(context.project).getExclusionStatus(file)
    if (exclusionStatus == AiExcludeService.ExclusionStatus.EXCLUDED_BY_AIEXCLUDE)
      return Response.error("file blocked by aiexclude", ERR_FILE_BLOCKED_BY_AI_EXCLUDE)

    if (!StudioBotFlags.getInstance().isPermissionModelEnabled()) {
      when (exclusionStatus) {
        AiExcludeService.ExclusionStatus.NOT_IN_PROJECT_OR_VCS ->
          return Response.error("file not in project", ERR_FILE_NOT_IN_PROJECT)
        AiExcludeService.ExclusionStatus.EXCLUDED_BY_GITIGNORE ->
          return Response.error("file blocked by gitignore", ERR_FILE_BLOCKED_BY_GIT_IGNORE)
        else -> {}
      }
    }

    // Deleting the file leaves empty content behind.
    val oldContent = runReadAction {
      // A file with no loadable document counts as empty, so its diff runs from "" to "" and
      // records no removed lines.
      FileDocumentManager.getInstance().getDocument(file)?.text ?: ""
    }
    val newContent = ""
    val diffInfo = getDiffInfo(oldContent, newContent)

    // With the permission model on, a DELETE FilePermissionRequest decides the status; otherwise
    // the provider's current status is used, or AutoApproved when there is no provider.
    val initialApprovalStatus =
      if (StudioBotFlags.getInstance().isPermissionModelEnabled()) {
        context.getPermissionApproval(
          request =
            FilePermissionRequest(
              context =
                PermissionChecker.Context(context.project, context.permissions),
              pathOrUrl = args.absolutePath,
              file = originalFile,
              operation = FilePermission.FileOperation.DELETE,
              virtualFile = file,
            ),
        )
      } else {
        context.userApprovalProvider?.approvalStatus ?: UserApprovalProvider.ApprovalStatus.AutoApproved
      }

    val toolFileInfo = ToolFileInfoFactory.fromVirtualFile(file, project)
    _state.value =
      SingleFileEditHandlerState.DiffComputed(
        file = originalFile,
        toolFileInfo = toolFileInfo,
        newText = newContent,
        diffInfo = diffInfo,
        project = project,
        canShowDiff = false, // can't show diff for deleted file
        approvalStatus = initialApprovalStatus,
        displayName = displayName,
      )

    // A status that is already a Decision is used as it is; otherwise, for example
    // AskForPermission, the call suspends on the provider, and a missing provider counts as
    // AutoApproved.
    val approvalDecision =
      initialApprovalStatus as? UserApprovalProvider.ApprovalStatus.Decision
        ?: (context.userApprovalProvider?.waitForApprovalDecision()
          ?: UserApprovalProvider.ApprovalStatus.AutoApproved)
    // The cast relies on the state still being the DiffComputed set just above.
    _state.value =
      (_state.value as SingleFileEditHandlerState.DiffComputed).copy(
        approvalStatus = approvalDecision,
        displayName = displayName,
      )

    // Any decision other than Rejected, AutoApproved included, goes on to delete the file.
    return if (approvalDecision != UserApprovalProvider.ApprovalStatus.Rejected) {
      val path = file.toNioPath()
      val fileChange =
        FileChange(
          sessionId = context.invocationContext.sessionId,
          path = path,
          virtualFile = file,
          diffInfo = diffInfo,
          isNewFile = false,
          isDeleted = true,
        )
      // The editing action is set before the write, so the deletion is attributed as AI code
      // generation.
      AiCodeEditingActionListener.setCodeEditingAction(
        AiCodeEditingActionListener.CodeEditingAction.AI_CODE_GENERATION
      )
      // The local-history action is finished in the finally block, so it is closed even when the
      // delete throws.
      val historyAction =
        LocalHistory.getInstance().startAction("Agent Mode - delete file", DEFAULT_GEMINI_ACTIVITY_ID)
      try {
        WriteCommandAction.runWriteCommandAction(context.project) { file.delete(this) }
      } finally {
        historyAction.finish()
      }
      // This runs only after the delete returned normally, because a throwing delete leaves this
      // block before this line.
      context.invocationContext.documentTracker.setChecksum(args.absolutePath, -1)
      Response.success(content = "file was deleted", fileChanges = listOf(fileChange))
    } else {
      // Rejection only builds an error response, so the file and its document are left untouched.
      Response.error(
        "User rejected the proposed change.",
        ToolExecutionStatus.ERR_USER_REJECTED_PROPOSAL,
      )
    }
  }
}
