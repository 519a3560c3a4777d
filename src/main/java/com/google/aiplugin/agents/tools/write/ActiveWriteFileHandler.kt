/*
 * Runs one write-file tool call that replaces a whole file's text, publishing each stage to
 * observers through `_state`. It first looks up the file and, if the file exists, checks it with
 * `checkAndParseFileChange` to build a diff for display. It then settles approval: auto, the
 * permission model, or a suspending wait on the user. After approval it creates the file if it was
 * missing and checks it a second time to get the `Document` it will write. It compares against the
 * tracked checksum, writes inside a local-history action and a write command, then optionally
 * reports new analysis errors. `handle` wraps `_handle` so that a cancellation during a pending
 * approval is published as a rejection.
 */
package com.google.aiplugin.agents.tools.write

import com.android.studio.ml.bot.StudioBotFlags
import com.android.studio.ml.metrics.AiCodeEditingActionListener
import com.android.tools.idea.studiobot.DiffInfo
import com.android.tools.idea.studiobot.FileChange
import com.android.tools.idea.studiobot.applyDiffToDocument
import com.android.tools.idea.studiobot.getDiffInfo
import com.google.aiplugin.agents.AgentsCoreBundle
import com.google.aiplugin.agents.Response
import com.google.aiplugin.agents.fileModifiedBySomeoneElse
import com.google.aiplugin.agents.findVirtualFile
import com.google.aiplugin.agents.getPermissionApproval
import com.google.aiplugin.agents.localhistory.DEFAULT_GEMINI_ACTIVITY_ID
import com.google.aiplugin.agents.planning.PlanningModeManager
import com.google.aiplugin.agents.tools.SettableApprovalProvider
import com.google.aiplugin.agents.tools.ToolContext
import com.google.aiplugin.agents.tools.ToolFileInfoFactory
import com.google.aiplugin.agents.tools.UserApprovalProvider
import com.google.aiplugin.agents.tools.analyze.FileCritic
import com.google.aiplugin.agents.tools.analyze.Warning
import com.google.studiobot.agentsdk.conversations.planning.Artifact
import com.google.studiobot.agentsdk.conversations.planning.ArtifactDirectory
import com.google.studiobot.agentsdk.io.AgentDocumentTracker
import com.google.studiobot.agentsdk.permissions.AiExcludeService
import com.google.studiobot.agentsdk.permissions.FilePermission
import com.google.studiobot.agentsdk.permissions.FilePermissionRequest
import com.google.studiobot.agentsdk.permissions.PermissionChecker
import com.google.studiobot.agentsdk.utils.getDisplayFileName
import com.intellij.history.LocalHistory
import com.intellij.openapi.application.runReadAction
import com.intellij.openapi.application.writeAction
import com.intellij.openapi.command.WriteCommandAction
import com.intellij.openapi.editor.Document
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.roots.ProjectFileIndex
import com.intellij.openapi.util.io.FileUtil
import com.intellij.openapi.vfs.ReadonlyStatusHandler
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.VirtualFileSystem
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import java.io.File
import java.io.IOException
import java.util.concurrent.CancellationException
import org.jetbrains.annotations.VisibleForTesting

/**
 * Handles a write file tool call: computes the diff, asks for approval and writes the file.
 */
class ActiveWriteFileHandler(
  override val toolName: String,
  private val context: ToolContext,
  private val fileSystem: VirtualFileSystem,
  override val args: WriteFileToolV1Args,
) : WriteFileHandlerV1 {

  /**
   * Outcome of `checkAndParseFileChange`: `Ok` carries the document that is later edited and
   * saved, `Error` carries the status used to build the error `Response`, and `NoChangeNeeded`
   * means the file already holds the requested text.
   */
  sealed interface FileCheckResult {
    class Ok(val document: Document, val diffInfo: DiffInfo) : FileCheckResult

    class Error(val message: String, val executionStatus: Response.ToolExecutionStatus) : FileCheckResult

    class NoChangeNeeded(val message: String) : FileCheckResult

  }

  /**
   * Checks run in order: aiexclude blocks in every mode, while gitignore and not-in-project block
   * only when the permission model is off; then the document is loaded under a read action. Error
   * results also publish an Error state here. With `isNewFile` true the identity test is skipped,
   * so a freshly created file always yields `Ok` once the earlier checks pass. For example, an
   * existing file holding "a" with `newText` "a" returns `NoChangeNeeded`.
   */
  fun checkAndParseFileChange(
    file: File,
    virtualFile: VirtualFile,
    project: Project,
    newText: String,
    isNewFile: Boolean,
    displayName: String,
  ): FileCheckResult {
    val exclusionStatus = AiExcludeService.getInstance(context.project).getExclusionStatus(virtualFile)
    if (exclusionStatus == AiExcludeService.ExclusionStatus.EXCLUDED_BY_AIEXCLUDE) {
      val message = "file blocked by aiexclude"
      _state.value = SingleFileEditHandlerState.Error(file, message, project, displayName)
      return FileCheckResult.Error(message, Response.ToolExecutionStatus.ERR_FILE_BLOCKED_BY_AI_EXCLUDE)
    }

    if (!StudioBotFlags.getInstance().isPermissionModelEnabled()) {
      if (exclusionStatus == AiExcludeService.ExclusionStatus.EXCLUDED_BY_GITIGNORE) {
        val message = "file blocked by gitignore"
        _state.value = SingleFileEditHandlerState.Error(file, message, project, displayName)
        return FileCheckResult.Error(message, Response.ToolExecutionStatus.ERR_FILE_BLOCKED_BY_GIT_IGNORE)
      }
      if (exclusionStatus == AiExcludeService.ExclusionStatus.NOT_IN_PROJECT_OR_VCS) {
        val message = "file not in project or vcs roots"
        _state.value = SingleFileEditHandlerState.Error(file, message, project, displayName)
        return FileCheckResult.Error(message, Response.ToolExecutionStatus.ERR_FILE_NOT_IN_PROJECT)
      }
    }

    // `getDocument` can return null, and that case is reported as ERR_FILE_NOT_FOUND rather than
    // thrown.
    val document = runReadAction { FileDocumentManager.getInstance().getDocument(virtualFile) } ?: run {
      val message = "could not get document"
      _state.value = SingleFileEditHandlerState.Error(file, message, project, displayName)
      return FileCheckResult.Error(message, Response.ToolExecutionStatus.ERR_FILE_NOT_FOUND)
    }

    // Check if the new text is different from the current text.
    if (!isNewFile && newText == document.text) {
      val message = "new text is identical to the file's current contents"
      return FileCheckResult.NoChangeNeeded(message)
    }

    // The diff runs from the document's current text to the requested text; `_handle` keeps it as
    // the displayed diff and as the old content in the returned `FileChange`.
    return FileCheckResult.Ok(document, getDiffInfo(document.text, newText))
  }

  /**
   * Delegates to `_handle` so that a cancellation arriving while approval is still pending can be
   * recorded before it propagates.
   */
  override suspend fun handle(): Response {
    try {
      return _handle()
    } catch (e: CancellationException) {
      // A cancelled request that was still waiting for permission counts as rejected.
      val lastState = _state.value
      if (
        lastState is SingleFileEditHandlerState.DiffComputed &&
          lastState.approvalStatus is UserApprovalProvider.ApprovalStatus.AskForPermission
      ) {
        // Observers then see the pending diff as Rejected instead of left waiting; the exception
        // is rethrown so cancellation still unwinds the coroutine.
        _state.value = lastState.copy(approvalStatus = UserApprovalProvider.ApprovalStatus.Rejected)
      }
      throw e
    }
  }

  /**
   * Publishes Invoked first, so observers have a state before any lookup, check or suspension
   * happens.
   */
  suspend fun _handle(): Response {
    val project = context.project
    val file = File(args.absolutePath)
    val displayName = getDisplayFileName(args.absolutePath, project)
    _state.value = SingleFileEditHandlerState.Invoked(file, project, displayName)

    // Attempt to find pre-existing file and pre-check all conditions required to edit it.
    val virtualFile = findVirtualFile(args.absolutePath, fileSystem, refresh = true)

    // Compute the diff for display.
    val currentText = virtualFile?.let {
      // Runs only when the file already exists, hence `isNewFile = false`; a missing file falls
      // through to a diff from the empty string, so every line is shown as added.
      val result = checkAndParseFileChange(file, it, project, args.text, isNewFile = false, displayName = displayName)
      if (result is FileCheckResult.Error) {
        val response = Response.error(result.message, result.executionStatus)
        // Republishes the Error state, covering the same message that `checkAndParseFileChange`
        // already set.
        _state.value = SingleFileEditHandlerState.Error(file, result.message, project, displayName)
        return response
      }
      if (result is FileCheckResult.NoChangeNeeded) {
        val toolFileInfo = ToolFileInfoFactory.fromVirtualFile(it, project)
        // Uses a placeholder diff whose added and removed text are both the full text, marked
        // AutoApproved so nothing waits on the user before the early success return.
        _state.value = SingleFileEditHandlerState.DiffComputed(
          file,
          toolFileInfo,
          args.text,
          DiffInfo(oldText = "", startLine = 0, endLine = 0, addedText = args.text, removedText = args.text),
          project,
          isNewFile = false,
          UserApprovalProvider.ApprovalStatus.AutoApproved,
          displayName = displayName,
        )
        return Response.success("file already contains the specified content")
      }
      (result as FileCheckResult.Ok).diffInfo
    } ?: getDiffInfo("", args.text)

    // Captured before creation; every later "new file" decision (skipping the identity test,
    // deleting on failure, the checksum sentinel) depends on this value.
    val isNewFile = (virtualFile == null)
    // Null for a new file; it is filled in after the file has been created.
    val initialToolFileInfo = virtualFile?.let { ToolFileInfoFactory.fromVirtualFile(it, project) }
    val sessionId = context.invocationContext.sessionId

    // Resolved only in planning mode; the lookup may create the directory. It is used both for
    // auto-approval and for detecting writes to the implementation plan.
    val artifactDirectory =
      if (StudioBotFlags.getInstance().isPlanningModeEnabled) {
        ArtifactDirectory.getOrCreateArtifactDirectory(project, sessionId)
      } else {
        null
      }

    // Precedence: a strict descendant of the artifact directory is auto-approved; otherwise the
    // permission model decides; otherwise the approval provider's current status is used, and
    // AutoApproved applies when there is no provider.
    val initialApprovalStatus =
      if (
        artifactDirectory != null &&
          FileUtil.isAncestor(artifactDirectory.toNioPath().toFile(), file, true)
      ) {
        // If the file is in the artifact directory, it's always approved without the need for user confirmation.
        UserApprovalProvider.ApprovalStatus.AutoApproved
      } else if (StudioBotFlags.getInstance().isPermissionModelEnabled()) {
        // `virtualFile` is null when the file does not exist yet, so the request also carries the
        // path and the `File`.
        val request =
          FilePermissionRequest(
            PermissionChecker.Context(context.project, context.permissions),
            pathOrUrl = args.absolutePath,
            file = file,
            operation = FilePermission.FileOperation.WRITE,
            virtualFile = virtualFile,
          )
        context.getPermissionApproval(request)
      } else {
        context.userApprovalProvider?.approvalStatus ?: UserApprovalProvider.ApprovalStatus.AutoApproved
      }

    // Publishes the diff with the initial status, which may still be pending, so observers can
    // show it while approval is awaited.
    _state.value = SingleFileEditHandlerState.DiffComputed(
      file = file,
      toolFileInfo = initialToolFileInfo,
      newText = args.text,
      diffInfo = currentText,
      project = project,
      isNewFile = isNewFile,
      approvalStatus = initialApprovalStatus,
      displayName = displayName,
    )

    // Wait to see if the user approves the diff.
    val approvalStatus = if (initialApprovalStatus is UserApprovalProvider.ApprovalStatus.Decision) {
      // A status that is already a Decision is used as is; anything else suspends on
      // `waitForApprovalDecision`, and a cancellation during that wait is what `handle` converts
      // into Rejected.
      initialApprovalStatus
    } else {
      context.userApprovalProvider?.waitForApprovalDecision() ?: UserApprovalProvider.ApprovalStatus.AutoApproved
    }

    // Kept in a local because the new-file branch later republishes a copy of it with refreshed
    // file info.
    val approvedState =
      SingleFileEditHandlerState.DiffComputed(
        file,
        initialToolFileInfo,
        args.text,
        currentText,
        project,
        isNewFile,
        approvalStatus,
        displayName = displayName,
      )
    _state.value = approvedState

    // Only Rejected stops the call; any other decision proceeds to the write.
    if (approvalStatus == UserApprovalProvider.ApprovalStatus.Rejected) {
      return Response.error("User rejected the proposed change.", Response.ToolExecutionStatus.ERR_USER_REJECTED_PROPOSAL)
    }

    // Actually make the edit.

    // Create the file if we need to.
    val createdFile =
      try {
        // `createFile` can fail by throwing an IOException or by returning null; both cases end
        // with ERR_IO_EXCEPTION.
        virtualFile ?: createFile(fileSystem, args.absolutePath)
      } catch (e: IOException) {
        val message = "could not create file: " + e.message
        _state.value = SingleFileEditHandlerState.Error(file, message, project, displayName)
        return Response.error(message, Response.ToolExecutionStatus.ERR_IO_EXCEPTION)
      }
    val handledFile =
      createdFile
        ?: run {
          val message = "could not create file"
          _state.value = SingleFileEditHandlerState.Error(file, message, project, displayName)
          return Response.error(message, Response.ToolExecutionStatus.ERR_IO_EXCEPTION)
        }

    // The second check runs on the file that will actually be written, re-applying exclusion rules
    // and fetching the `Document` used for the edit.
    val fileCheckResult =
      checkAndParseFileChange(
        file = file,
        virtualFile = handledFile,
        project = project,
        newText = args.text,
        isNewFile = virtualFile == null,
        displayName = displayName,
      )
    when (fileCheckResult) {
      is FileCheckResult.Error -> {
        // Only a file created by this call is deleted, so a failed check never removes a file that
        // existed before.
        if (virtualFile == null) {
          writeAction { handledFile.delete(this) }
        }
        val response = Response.error(fileCheckResult.message, fileCheckResult.executionStatus)
        _state.value = SingleFileEditHandlerState.Error(file, fileCheckResult.message, project, displayName)
        return response
      }
      is FileCheckResult.NoChangeNeeded -> {
        // Reachable only for a file that already existed; for example, its text may have come to
        // match the requested content while approval was pending.
        _state.value =
          SingleFileEditHandlerState.DiffComputed(
            file,
            initialToolFileInfo,
            args.text,
            DiffInfo(
              oldText = "",
              startLine = 0,
              endLine = 0,
              addedText = args.text,
              removedText = args.text,
            ),
            project,
            isNewFile,
            UserApprovalProvider.ApprovalStatus.AutoApproved,
            displayName = displayName,
          )
        return Response.success("file already contains the specified content")
      }
      is FileCheckResult.Ok -> {}
    }

    // The file was just created, so reload its tool file info.
    if (isNewFile) {
      // File info could not be built before the file existed, so it is rebuilt from the created
      // file and published on the approved state.
      val toolFileInfo = ToolFileInfoFactory.fromVirtualFile(handledFile, project)
      _state.value = approvedState.copy(toolFileInfo = toolFileInfo)
    }

    // Before writing, check for external changes.
    val checksum = context.invocationContext.documentTracker.getChecksum(path = args.absolutePath)
    // A null checksum means the tracker has no record, and the check is skipped. For a new file,
    // -1 is compared with the stored value, so any stored checksum other than -1 for a path that
    // did not exist is treated as an outside change. Otherwise, a stored 42 against a current 57
    // rejects the write.
    if (
      checksum != null &&
        (if (isNewFile) -1L else AgentDocumentTracker.calculateChecksum(fileCheckResult.document.text)) != checksum
    ) {
      if (isNewFile) {
        // Removes the file created above so that a rejected write leaves the disk unchanged.
        writeAction { handledFile.delete(this) }
      }
      // The state's error message is taken from the response, so both report the same text.
      return Response.fileModifiedBySomeoneElse(args.absolutePath).also { response ->
        _state.value = SingleFileEditHandlerState.Error(file, response.error!!, project, displayName)
      }
    }

    // Collect the current issues in the file.
    val existingIssues =
      if (!StudioBotFlags.getInstance().isAgentCriticEnabled()) null else FileCritic.analyzeFile(project, handledFile)

    // Mark the edit as AI code generation and record it in local history.
    AiCodeEditingActionListener.setCodeEditingAction(AiCodeEditingActionListener.CodeEditingAction.AI_CODE_GENERATION)
    // The action is closed in the `finally` block below, so it ends even if the write command
    // throws.
    val lhAction = LocalHistory.getInstance().startAction("Agent Mode - write file", DEFAULT_GEMINI_ACTIVITY_ID)
    try {
      WriteCommandAction.runWriteCommandAction(
        project,
        AgentsCoreBundle.message("sml.studiobot.tools.file.edit.command.name", file.name),
        null,
        {
          val fileIndex = ProjectFileIndex.getInstance(project)
          // Writability is requested only for files in project content; other files are edited
          // without this step.
          if (fileIndex.isInContent(handledFile)) {
            ReadonlyStatusHandler.getInstance(project).ensureFilesWritable(listOf(handledFile))
          }
          // The text is applied to the document and then saved, so the disk matches the document
          // before the checksum is recorded and the file is analyzed again.
          applyDiffToDocument(fileCheckResult.document, args.text)
          FileDocumentManager.getInstance().saveDocument(fileCheckResult.document)

          // If pre-flight check is enabled, flush synchronously to ensure analysis results are accurate.
          if (existingIssues != null) {
            // Runs only when issues were collected before the edit, which happens only with the
            // critic flag on.
            FileCritic.flushDocumentEdits(project, fileCheckResult.document)
          }
        },
      )
    } finally {
      // Closes the local-history action, on success and on failure alike.
      lhAction.finish()
    }

    // Updates the checksum of the file after a change.
    context.invocationContext.documentTracker.setChecksum(
      path = args.absolutePath,
      checksum = AgentDocumentTracker.calculateChecksum(fileCheckResult.document.text),
    )

    // Check for new errors if pre-flight was enabled.
    val newErrors = existingIssues?.let { FileCritic.analyzeChanges(project, handledFile, it) }

    // Report the issues to the state handler
    val newIssues =
      newErrors
        ?.introduced
        ?.filter { it.severity == Warning.Severity.ERROR }
        ?.map { FileCritic.toCriticIssue(it) }
        ?: emptyList()

    // The state is read again because the new-file branch may have replaced it; issues are
    // attached only to a DiffComputed state. Only introduced warnings with ERROR severity reach
    // the state, while the message below describes all introduced warnings.
    val updatedState = _state.value
    if (newIssues.isNotEmpty() && updatedState is SingleFileEditHandlerState.DiffComputed) {
      _state.value = updatedState.copy(issues = newIssues)
    }

    // Construct the return response.
    val fileChange =
      FileChange(context.invocationContext.sessionId, handledFile.toNioPath(), handledFile, currentText, isNewFile)
    // With the critic off, `newErrors` is null and the plain message is used.
    val message =
      if (newErrors != null && newErrors.introduced.isNotEmpty()) {
        newErrors.describe("file was written", project, handledFile)
      } else {
        "file was written"
      }
    // Returns here unless the written file is the implementation plan directly inside the artifact
    // directory; with planning mode off the directory is null, so this check does not match a real
    // parent.
    if (handledFile.parent != artifactDirectory || file.name != Artifact.IMPLEMENTATION_PLAN.fileName) {
      return Response.success(message, fileChanges = listOf(fileChange))
    }

    // Writing the implementation plan refreshes the plan file and its commenting session.
    val planningModeManager = PlanningModeManager.getInstance(project)
    // Refreshes the plan file and its commenting session for this session after the plan has been
    // rewritten.
    planningModeManager.updatePlanFileAndCommentingSession(context.invocationContext.sessionId)

    // Reads the current value of the approval flow once; the response tells the agent to wait
    // whenever the plan is not yet approved.
    val planApproved = planningModeManager.isPlanApproved(context.invocationContext.sessionId).value
    return if (planApproved) {
      Response.success("The implementation plan has been updated.", fileChanges = listOf(fileChange))
    } else {
      Response.success(
        "The implementation plan has been updated, but it has not been approved yet. You must wait for the " +
          "user to approve the plan before proceeding.",
        fileChanges = listOf(fileChange),
      )
    }
  }

  /** The backing state that updates as the action progresses. */
  @VisibleForTesting
  val _state = MutableStateFlow<SingleFileEditHandlerState>(SingleFileEditHandlerState.Initializing)

  /**
   * Read-only view of `_state`, so observers cannot change the handler's progress.
   */
  override val state: StateFlow<SingleFileEditHandlerState> = _state.asStateFlow()

  /**
   * Null when there is no provider or when the provider is not settable.
   */
  override val approvalProvider: SettableApprovalProvider?
    get() = context.userApprovalProvider as? SettableApprovalProvider
}
