/*
 * Applies a batch of text-replacement chunks to one existing file for an agent tool call, and
 * publishes each stage of the work through a state flow that observers can watch. handle wraps
 * doHandle, and if the call is cancelled it turns a pending permission prompt into Rejected.
 * doHandle runs in this order: it resolves the file, checks exclusion rules and the tracked
 * checksum, computes the new text and diff, gets approval, applies the diff inside a write command
 * and a local-history action, stores the new checksum, and can compare analysis results from
 * before and after the edit. The document tracker's checksum is shared with other tools, so it is
 * refreshed after every successful write. Files under the session's artifact directory are
 * approved without a prompt, and edits to the implementation plan there also refresh the planning
 * comment session.
 */
package com.google.aiplugin.agents.tools.write

import com.android.studio.ml.bot.StudioBotFlags
import com.android.studio.ml.metrics.AiCodeEditingActionListener
import com.android.tools.idea.studiobot.FileChange
import com.android.tools.idea.studiobot.applyDiffToDocument
import com.google.aiplugin.agents.AgentsCoreBundle
import com.google.aiplugin.agents.Response
import com.google.aiplugin.agents.Response.ToolExecutionStatus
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
import com.intellij.openapi.command.WriteCommandAction
import com.intellij.openapi.diagnostic.thisLogger
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.roots.ProjectFileIndex
import com.intellij.openapi.util.io.FileUtil
import com.intellij.openapi.vfs.ReadonlyStatusHandler
import com.intellij.openapi.vfs.VirtualFileSystem
import java.io.File
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Holds the state of a single file edit. The state only moves forward during handle: Initializing,
 * then Invoked, then either Error or DiffComputed.
 */
class ActiveReplacementChunkHandler(
  override val toolName: String,
  private val context: ToolContext,
  private val fileSystem: VirtualFileSystem,
  override val args: ReplacementChunkV1Args,
) : ReplacementChunkHandlerV1 {
  /**
   * Starts as Initializing. Each return path in doHandle sets it before leaving, so observers of
   * state always see how the call ended.
   */
  private val _state =
    MutableStateFlow<SingleFileEditHandlerState>(SingleFileEditHandlerState.Initializing)

  override val state = _state.asStateFlow()

  /**
   * A safe cast, so this is null whenever the context's provider is not settable.
   */
  override val approvalProvider: SettableApprovalProvider?
    get() = context.userApprovalProvider as? SettableApprovalProvider

  /**
   * Cancellation is rethrown after the state change so that coroutine cancellation still
   * propagates. Only a DiffComputed state still asking for permission is changed, which leaves
   * decided states as they are.
   */
  override suspend fun handle(): Response {
    return try {
      doHandle()
    } catch (e: CancellationException) {
      // Transition a pending permission request to Rejected on cancellation.
      val lastState = _state.value
      if (
        lastState is SingleFileEditHandlerState.DiffComputed &&
          lastState.approvalStatus is UserApprovalProvider.ApprovalStatus.AskForPermission
      ) {
        _state.value = lastState.copy(approvalStatus = UserApprovalProvider.ApprovalStatus.Rejected)
      }
      throw e
    }
  }

  private suspend fun doHandle(): Response {
    val project = context.project
    val file = File(args.absolutePath)
    val displayName = getDisplayFileName(args.absolutePath, project)
    // Published before any lookup, so observers have the display name even when a later step
    // fails.
    _state.value = SingleFileEditHandlerState.Invoked(file, project, displayName)

    val virtualFile =
      try {
        // An IOException here maps to ERR_IO_EXCEPTION, while a null result maps to
        // ERR_FILE_NOT_FOUND below.
        findVirtualFile(args.absolutePath, fileSystem, true)
      } catch (e: IOException) {
        val errorResponse = "error accessing file: ${e.message}"
        _state.value =
          SingleFileEditHandlerState.Error(file, errorResponse, project, displayName)
        return Response.error(errorResponse, ToolExecutionStatus.ERR_IO_EXCEPTION)
      }

    if (virtualFile == null) {
      _state.value = SingleFileEditHandlerState.Error(file, "file not found", project, displayName)
      return Response.error("file not found", ToolExecutionStatus.ERR_FILE_NOT_FOUND)
    }

    // The aiexclude block applies under both permission models. The gitignore and not-in-project
    // blocks below apply only when the permission model is disabled.
    val excludedStatus = AiExcludeService.getInstance(context.project).getExclusionStatus(virtualFile)
    if (excludedStatus == AiExcludeService.ExclusionStatus.EXCLUDED_BY_AIEXCLUDE) {
      val errorResponse = "file blocked by aiexclude"
      _state.value = SingleFileEditHandlerState.Error(file, errorResponse, project, displayName)
      return Response.error(errorResponse, ToolExecutionStatus.ERR_FILE_BLOCKED_BY_AI_EXCLUDE)
    }

    // On the legacy permission model, we also do a number of extra checks.
    if (!StudioBotFlags.getInstance().isPermissionModelEnabled) {
      if (excludedStatus == AiExcludeService.ExclusionStatus.EXCLUDED_BY_GITIGNORE) {
        val errorResponse = "file blocked by gitignore"
        _state.value = SingleFileEditHandlerState.Error(file, errorResponse, project, displayName)
        return Response.error(errorResponse, ToolExecutionStatus.ERR_FILE_BLOCKED_BY_GIT_IGNORE)
      }
      if (excludedStatus == AiExcludeService.ExclusionStatus.NOT_IN_PROJECT_OR_VCS) {
        val errorResponse = "file not in project"
        _state.value = SingleFileEditHandlerState.Error(file, errorResponse, project, displayName)
        return Response.error(errorResponse, ToolExecutionStatus.ERR_FILE_NOT_IN_PROJECT)
      }
    }

    // The document is fetched under a read action. A null document is reported with the same
    // status as a missing file.
    val document = runReadAction { FileDocumentManager.getInstance().getDocument(virtualFile) }
    if (document == null) {
      val errorResponse = "could not get document"
      _state.value = SingleFileEditHandlerState.Error(file, errorResponse, project, displayName)
      return Response.error(errorResponse, ToolExecutionStatus.ERR_FILE_NOT_FOUND)
    }
    val documentTracker = context.invocationContext.documentTracker
    // A stored checksum exists only if an earlier tool call recorded one for this path. When it is
    // null the staleness check is skipped, and when it differs from the current text the edit is
    // refused.
    val lastChecksum = documentTracker.getChecksum(args.absolutePath)
    if (lastChecksum != null) {
      val currentChecksum = AgentDocumentTracker.calculateChecksum(document.text)
      if (currentChecksum != lastChecksum) {
        val fileModifiedErrorResponse = Response.fileModifiedBySomeoneElse(args.absolutePath)
        _state.value =
          SingleFileEditHandlerState.Error(
            file,
            fileModifiedErrorResponse.error!!,
            project,
            displayName,
          )
        return fileModifiedErrorResponse
      }
    }

    // Copies each argument chunk field by field into the processor's own chunk type.
    val replacementChunks =
      args.replacementChunks.map {
        ReplacementChunk(
          targetContent = it.targetContent,
          replacementContent = it.replacementContent,
          startLine = it.startLine,
          endLine = it.endLine,
          allowMultiple = it.allowMultiple,
        )
      }

    val replacementResult =
      ReplacementChunkProcessor.handleReplaceFileContent(
        content = document.text,
        replacementChunks = replacementChunks,
        config = ApplyReplacementsConfig(),
      )
    // Fails only when there are errors and no diff at all. If some chunks applied, the diff is
    // non-blank and the edit goes ahead, and the leftover errors are reported as a partial edit in
    // the response.
    if (
      replacementResult.errorMessage.isNotBlank() && replacementResult.diffInfo.diffString.isNullOrBlank()
    ) {
      val message = "All replacements failed:\n${replacementResult.errorMessage}"
      thisLogger().warn(message)
      _state.value =
        SingleFileEditHandlerState.Error(file, "no occurrences found", project, displayName)
      return Response.error(
        message,
        ToolExecutionStatus.ERR_REPLACE_TEXT_NO_OCCURRENCES_FOUND_TO_REPLACE,
      )
    }

    val diff = replacementResult.diffInfo
    val newDocumentText = replacementResult.finalContent

    val fileInfo = ToolFileInfoFactory.fromVirtualFile(virtualFile, project)
    val artifactDir =
      if (!StudioBotFlags.getInstance().isPlanningModeEnabled) {
        null
      } else {
        ArtifactDirectory.getOrCreateArtifactDirectory(project, context.invocationContext.sessionId)
      }
    // Three cases, in priority order. A file strictly inside the artifact directory is
    // AutoApproved (strict means the directory itself does not count). Under the permission model
    // a WRITE permission request decides. Otherwise the provider's current status is used, or
    // AutoApproved if there is no provider.
    val initalApprovalStatus: UserApprovalProvider.ApprovalStatus =
      if (artifactDir != null && FileUtil.isAncestor(artifactDir.toNioPath().toFile(), file, true)) {
        // no need to wait for approval. Edits to the impl plan are auto-approved
        UserApprovalProvider.ApprovalStatus.AutoApproved
      } else if(StudioBotFlags.getInstance().isPermissionModelEnabled) {
        val permissionRequest = FilePermissionRequest(
          context = PermissionChecker.Context(context.project, context.permissions),
          pathOrUrl = args.absolutePath,
          file = file,
          operation = FilePermission.FileOperation.WRITE,
          virtualFile = virtualFile)
        context.getPermissionApproval(permissionRequest)
      } else {
        context.userApprovalProvider?.approvalStatus
          ?: UserApprovalProvider.ApprovalStatus.AutoApproved
      }

    // Publishes the computed diff with the initial status, which may still be a prompt, so the UI
    // can show the change while waiting.
    _state.value =
      SingleFileEditHandlerState.DiffComputed(
        file,
        fileInfo,
        newDocumentText,
        diff,
        project,
        false,
        initalApprovalStatus,
        displayName = displayName,
      )

    // An initial status that is already a Decision is used directly. Otherwise this suspends on
    // the provider, and falls back to AutoApproved when no provider exists.
    val approvalDecision =
      initalApprovalStatus as? UserApprovalProvider.ApprovalStatus.Decision
        ?: context.userApprovalProvider?.waitForApprovalDecision()
        ?: UserApprovalProvider.ApprovalStatus.AutoApproved

    // Republished with the settled decision so the UI no longer shows a pending prompt.
    _state.value =
      SingleFileEditHandlerState.DiffComputed(
        file,
        fileInfo,
        newDocumentText,
        diff,
        project,
        false,
        approvalDecision,
        displayName = displayName,
      )

    // Rejection returns before any write, so the file and the tracked checksum stay unchanged.
    if (approvalDecision == UserApprovalProvider.ApprovalStatus.Rejected) {
      return Response.error(
        "User rejected the proposed change.",
        ToolExecutionStatus.ERR_USER_REJECTED_PROPOSAL,
      )
    }

    // Save errors before applying the edit if AgentCritic feature is enabled.
    // We need to re-run errors again after the edit in order to identify which errors are introduced
    // by the edit.
    val preEditWarnings =
      if (StudioBotFlags.getInstance().isAgentCriticEnabled) {
        // Taken before the write so that analyzeChanges can later separate new warnings from
        // existing ones.
        FileCritic.analyzeFile(project, virtualFile)
      } else {
        null
      }

    // Marks the coming document change as AI code generation for the metrics listener, before the
    // write command runs.
    AiCodeEditingActionListener.setCodeEditingAction(
      AiCodeEditingActionListener.CodeEditingAction.AI_CODE_GENERATION
    )
    // Groups the edit under one local-history action. It is finished in the finally block so the
    // action closes even if the write throws.
    val historyAction =
      LocalHistory.getInstance().startAction("Agent Mode - replace text", DEFAULT_GEMINI_ACTIVITY_ID)
    try {
      WriteCommandAction.runWriteCommandAction(
        project,
        AgentsCoreBundle.message("sml.studiobot.tools.file.edit.command.name", file.name),
        null,
        {
          // Read-only handling is requested only for files in project content.
          if (ProjectFileIndex.getInstance(project).isInContent(virtualFile)) {
            // Handle read-only status on the write thread
            ReadonlyStatusHandler.getInstance(project).ensureFilesWritable(listOf(virtualFile))
          }
          // Applies the diff's after side to the document, then saves it right away so the file on
          // disk matches the new checksum.
          applyDiffToDocument(document, diff.after!!)
          FileDocumentManager.getInstance().saveDocument(document)
          // The flush runs only when pre-edit warnings were collected, that is, when the critic is
          // enabled.
          if (preEditWarnings != null) {
            // Ensure unsaved edits are accounted for in analysis.
            FileCritic.flushDocumentEdits(project, document)
          }
        },
      )
    } finally {
      historyAction.finish()
    }

    // update agent document tracker with new checksum so that other tools
    // won't complain about file being modified by someone else
    documentTracker.setChecksum(
      args.absolutePath,
      AgentDocumentTracker.calculateChecksum(document.text),
    )

    // Compares fresh analysis against the pre-edit snapshot. Only introduced warnings with ERROR
    // severity become issues shown in the UI.
    val analysisResults =
      if (preEditWarnings != null) {
        FileCritic.analyzeChanges(project, virtualFile, preEditWarnings)
      } else {
        null
      }

    val analysisErrors =
      analysisResults?.introduced.orEmpty().filter { it.severity == Warning.Severity.ERROR }.map {
        FileCritic.toCriticIssue(it)
      }

    // Update UI to display errors
    val currentState = _state.value
    // The issues are attached only while the state is still DiffComputed, and only when at least
    // one error was introduced.
    if (analysisErrors.isNotEmpty() && currentState is SingleFileEditHandlerState.DiffComputed) {
      _state.value = currentState.copy(issues = analysisErrors)
    }

    // isNewFile is false because this handler only edits files that already exist.
    val fileChange =
      FileChange(
        sessionId = context.invocationContext.sessionId,
        path = virtualFile.toNioPath(),
        virtualFile = virtualFile,
        diffInfo = diff,
        isNewFile = false,
      )

    // Partial-failure details come first, followed by the written message, which is expanded with
    // an analysis description only when issues were introduced.
    val response = buildString {
      if (replacementResult.errorMessage.isNotBlank()) {
        append("Partial edit applied, some replacement blocks could not be applied:\n")
        append(replacementResult.errorMessage)
        append("\n")
      }

      val msg =
        if (analysisResults == null || analysisResults.introduced.isEmpty()) {
          "file was written"
        } else {
          analysisResults.describe("file was written", project, virtualFile)
        }
      append(msg)
    }
    // Continues only when the file sits directly in the artifact directory and has the plan's file
    // name. When planning mode is off, artifactDir is null, so any file with a parent directory
    // returns here.
    if (virtualFile.parent != artifactDir || file.name != Artifact.IMPLEMENTATION_PLAN.fileName) {
      // early exit if we're not editing the impl plan.
      return Response.success(response, fileChanges = listOf(fileChange))
    }


    // we're editing the impl plan. tell the planning mode manager to start/update a comment session.
    val planningModeManager = PlanningModeManager.getInstance(project)
    // Starts or updates the planning comment session after the plan file changes.
    planningModeManager.updatePlanFileAndCommentingSession(context.invocationContext.sessionId)
    // Approval is read once here, so the reply reflects the state at this moment.
    val isPlanApproved = planningModeManager.isPlanApproved(context.invocationContext.sessionId).value
    val finalResponse = if (isPlanApproved) {
      "The implementation plan has been updated."
    } else {
      "The implementation plan has been updated, but it has not been approved yet. " +
              "You must wait for the user to approve the plan before proceeding."
    }
    // Appends the plan status to the usual response, which tells the agent whether it may proceed.
    return Response.success("$response\n$finalResponse", fileChanges = listOf(fileChange))
  }
}
