/*
 * Lists the immediate children of a directory for an agent tool, gated by existence checks,
 * exclusion rules and a user permission prompt. handle wraps tryHandle so that a cancellation
 * during a pending prompt leaves the published state as Rejected before the exception is rethrown.
 * tryHandle resolves args.absolutePath through the given file system and rejects missing or
 * non-directory targets. It then applies exclusion checks whose rules depend on the permission
 * model flag, and waits for approval while mirroring each approval status into state. Children
 * that pass a second exclusion filter are published through searchResults and formatted into the
 * success response.
 */
package com.google.aiplugin.agents.tools.search

import com.android.studio.ml.bot.StudioBotFlags
import com.google.aiplugin.agents.DefaultToolStateWithApproval
import com.google.aiplugin.agents.Response
import com.google.aiplugin.agents.Response.ToolExecutionStatus
import com.google.aiplugin.agents.ToolHandlerWithApproval
import com.google.aiplugin.agents.findVirtualFile
import com.google.aiplugin.agents.getAndWaitForPermission
import com.google.aiplugin.agents.tools.SettableApprovalProvider
import com.google.aiplugin.agents.tools.ToolContext
import com.google.aiplugin.agents.tools.UserApprovalProvider.ApprovalStatus
import com.google.studiobot.agentsdk.permissions.AiExcludeService
import com.google.studiobot.agentsdk.permissions.AiExcludeService.ExclusionStatus
import com.google.studiobot.agentsdk.permissions.FilePermission.FileOperation
import com.google.studiobot.agentsdk.permissions.FilePermissionRequest
import com.google.studiobot.agentsdk.permissions.PermissionChecker
import com.google.studiobot.agentsdk.permissions.ProjectFilePermission
import com.google.studiobot.agentsdk.permissions.isBlocked
import com.intellij.openapi.application.readAction
import com.intellij.openapi.vfs.VfsUtil
import com.intellij.openapi.vfs.VirtualFileSystem
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import java.io.File
import java.util.concurrent.CancellationException

class ListFilesToolV1Handler(
    val context: ToolContext,
    private val fileSystem: VirtualFileSystem,
    val args: ListFilesToolV1Args,
    override val approvalProvider: SettableApprovalProvider? =
        context.userApprovalProvider as? SettableApprovalProvider,
) : ToolHandlerWithApproval {

  /**
   * Each approval update replaces this value with a new object built only from the status, not a
   * copy of the current one.
   */
  private val _state = MutableStateFlow(DefaultToolStateWithApproval(isValidInput = true))
  override val state: StateFlow<DefaultToolStateWithApproval> = _state.asStateFlow()

  /**
   * This is set only just before the final success response, so it stays empty on every error path
   * and for an empty directory.
   */
  private val _searchResults = MutableStateFlow<List<String>>(emptyList())
  val searchResults: StateFlow<List<String>> = _searchResults.asStateFlow()

  override suspend fun handle(): Response {
    try {
      return tryHandle()
    } catch (e: CancellationException) {
      // If we're in AskForPermission state when cancellation happens,
      // transition to Rejected state.
      val lastState = _state.value
      // Only a pending prompt becomes Rejected, so an approval that had already completed is not
      // rewritten.
      if (lastState.approvalStatus is ApprovalStatus.AskForPermission) {
        _state.value = lastState.copy(approvalStatus = ApprovalStatus.Rejected)
      }
      throw e
    }
  }

  private suspend fun tryHandle(): Response {
    val aiExcludeService = AiExcludeService.getInstance(context.project)

    val dir =
        findVirtualFile(args.absolutePath, fileSystem, allowDirectories = true)
            ?: return Response.error(
                message = "directory not found",
                status = ToolExecutionStatus.ERR_FILE_NOT_FOUND,
            )

    if (!dir.exists()) {
      return Response.error(
          message = "directory not found",
          status = ToolExecutionStatus.ERR_FILE_NOT_FOUND,
      )
    }

    if (!dir.isDirectory) {
      return Response.error(
          message = "${dir} is not a directory",
          status = ToolExecutionStatus.ERROR_OCCURRED,
      )
    }

    // Check if we have access to the directory.
    val aiExcludeStatus = aiExcludeService.getExclusionStatus(dir)
    // This is computed once and reused in the isBlocked check for every child, so children share
    // the directory's in-project answer.
    val outsideProject = readAction { !ProjectFilePermission.isInProject(dir, context.project) }
    val response: Response? =
        if (StudioBotFlags.getInstance().isPermissionModelEnabled) {
          when (aiExcludeStatus) {
            ExclusionStatus.EXCLUDED_BY_AIEXCLUDE ->
                Response.error(
                    "directory blocked by aiexclude",
                    ToolExecutionStatus.ERR_FILE_BLOCKED_BY_AI_EXCLUDE,
                )
            else -> null
          }
        } else {
          when {
            // The first matching branch wins, so a directory that is both outside the project and
            // aiexcluded reports not-in-project.
            outsideProject || aiExcludeStatus == ExclusionStatus.NOT_IN_PROJECT_OR_VCS ->
                Response.error(
                    message = "directory not in project or vcs roots",
                    status = ToolExecutionStatus.ERR_FILE_NOT_IN_PROJECT,
                )
            aiExcludeStatus == ExclusionStatus.EXCLUDED_BY_AIEXCLUDE ->
                Response.error(
                    "directory blocked by aiexclude",
                    ToolExecutionStatus.ERR_FILE_BLOCKED_BY_AI_EXCLUDE,
                )
            aiExcludeStatus == ExclusionStatus.EXCLUDED_BY_GITIGNORE ->
                Response.error(
                    "directory blocked by gitignore",
                    ToolExecutionStatus.ERR_FILE_BLOCKED_BY_GIT_IGNORE,
                )
            else -> null
          }
        }
    if (response != null) {
      return response
    }

    val permissionRequest =
        FilePermissionRequest.request(
            PermissionChecker.Context(context.project, context.permissions),
            File(args.absolutePath),
            FileOperation.LIST,
        )
    val permissionStatus =
        context.getAndWaitForPermission(
            permissionRequest,
            addToIncomingPermissions = true,
            onStatusUpdate = { status -> _state.value = DefaultToolStateWithApproval(status) },
        )
    // Only an explicit Rejected stops the listing, and any other returned status continues.
    if (permissionStatus == ApprovalStatus.Rejected) {
      return Response.error(
          "User rejected the proposed file listing.",
          ToolExecutionStatus.ERR_USER_REJECTED_PROPOSAL,
      )
    }

    var anyExcludedChildren = false

    val files =
        readAction {
          // The filter sets anyExcludedChildren as a side effect, so the flag is meaningful only
          // after this call returns.
          VfsUtil.getChildren(dir) { file ->
            val exclusionStatus = aiExcludeService.getExclusionStatus(file)
            val excluded = exclusionStatus.isBlocked(context.permissions, outsideProject)
            if (excluded) {
              anyExcludedChildren = true
            }
            !excluded
          }
        }
    if (files.isEmpty()) {
      // For example, three children that are all blocked give an empty list with the flag set,
      // which is an error, while a truly empty directory succeeds.
      return if (anyExcludedChildren) {
        Response.error(
            message =
                "directory is empty, and some files were blocked by gitignore or aiexclude rules",
            ToolExecutionStatus.ERR_FILE_BLOCKED_BY_AI_EXCLUDE,
        )
      } else {
        Response.success("directory is empty")
      }
    }
    // For a directory child "src" and a file "a.txt", the results become ["src/", "a.txt"].
    _searchResults.value = files.map { "${it.name}${if (it.isDirectory) "/" else ""}" }
    return Response.success(ListFilesTool.formatResponse(files))
  }

  override val message: String?
    get() = super.message
}
