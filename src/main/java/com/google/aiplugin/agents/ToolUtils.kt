package com.google.aiplugin.agents

import com.google.aiplugin.agents.tools.SettableApprovalProvider
import com.google.aiplugin.agents.tools.ToolContext
import com.google.aiplugin.agents.tools.UserApprovalProvider.ApprovalStatus
import com.google.studiobot.agentsdk.permissions.AbstractPermissionRequest
import com.google.studiobot.agentsdk.permissions.PermissionChecker
import com.google.studiobot.agentsdk.permissions.PermissionDecision
import com.google.studiobot.agentsdk.utils.projectRelativePath as sdkProjectRelativePath
import com.intellij.openapi.application.runReadAction
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileEditor.OpenFileDescriptor
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.VirtualFileSystem

/**
 * The file at [path], or null when there is none or it is a directory and [allowDirectories] is
 * false. With [refresh], changes made on disk are picked up first.
 */
fun findVirtualFile(
  path: String,
  fileSystem: VirtualFileSystem = LocalFileSystem.getInstance(),
  allowDirectories: Boolean = false,
  refresh: Boolean = false,
): VirtualFile? {
  val file =
    if (refresh) fileSystem.refreshAndFindFileByPath(path) else fileSystem.findFileByPath(path)
  return file?.takeIf { allowDirectories || !it.isDirectory }
}

/** The file at this path; see [findVirtualFile]. */
fun String.findVirtualFile(
  fileSystem: VirtualFileSystem = LocalFileSystem.getInstance(),
  refresh: Boolean = false,
): VirtualFile? = findVirtualFile(this, fileSystem, refresh = refresh)

/** Opens [path] in an editor, at [line] (1-based; -1 for the start) where the editor can scroll. */
fun navigateToPath(
  project: Project,
  path: String,
  line: Int = -1,
  fileSystem: VirtualFileSystem = LocalFileSystem.getInstance(),
  focusEditor: Boolean = true,
) {
  val file = findVirtualFile(path, fileSystem) ?: return
  if (line > 0) {
    FileEditorManager.getInstance(project)
      .openEditor(OpenFileDescriptor(project, file, line - 1, 0), focusEditor)
  } else {
    FileEditorManager.getInstance(project).openFile(file, focusEditor)
  }
}

/** The path of this file relative to the project's directory, or its full path outside it. */
fun VirtualFile.projectRelativePath(project: Project): String = sdkProjectRelativePath(project)

/** The path of [file] relative to the project's directory, or its full path outside it. */
@JvmName("projectRelativePathOf")
fun projectRelativePath(file: VirtualFile, project: Project): String =
  file.projectRelativePath(project)

/** The error of an edit to [path] when the file changed since the agent read it. */
fun Response.Companion.fileModifiedBySomeoneElse(path: String) =
  error(
    "file $path was modified since it was last read; read it again before editing it",
    Response.ToolExecutionStatus.ERR_FILE_MODIFIED_BY_SOMEONE_ELSE,
  )

/**
 * The status of [request]: a decision when the permissions decide it, else
 * [ApprovalStatus.AskForPermission] with what the user can grant, which is also set on the
 * call's approval provider so the user is asked.
 */
fun ToolContext.getPermissionApproval(request: AbstractPermissionRequest): ApprovalStatus {
  val checkerContext = PermissionChecker.Context(project, permissions)
  if (request in invocationContext.incomingPermissions) return ApprovalStatus.AutoApproved
  val status =
    when (runReadAction { permissions.getDecision(checkerContext, request) }) {
      is PermissionDecision.Approved -> ApprovalStatus.AutoApproved
      is PermissionDecision.Ask ->
        ApprovalStatus.AskForPermission(
          runReadAction { permissions.getMissingApprovals(checkerContext, request) }
        )
      else -> ApprovalStatus.Rejected
    }
  if (status is ApprovalStatus.AskForPermission) {
    (userApprovalProvider as? SettableApprovalProvider)?.setApprovalStatus(status)
  }
  return status
}

/**
 * Gets the status of [request] and, when the user is asked, waits for the answer. Each status is
 * passed to [onStatusUpdate]. A call without an approval provider cannot ask and is approved.
 * With [addToIncomingPermissions], an approval by the user also holds for the same request in later
 * calls of the run.
 */
suspend fun ToolContext.getAndWaitForPermission(
  request: AbstractPermissionRequest,
  addToIncomingPermissions: Boolean = false,
  onStatusUpdate: (ApprovalStatus) -> Unit = {},
): ApprovalStatus.Decision {
  val status = getPermissionApproval(request)
  onStatusUpdate(status)
  if (status is ApprovalStatus.Decision) return status
  val decision = userApprovalProvider?.waitForApprovalDecision() ?: ApprovalStatus.AutoApproved
  if (addToIncomingPermissions && decision == ApprovalStatus.ManuallyApproved) {
    invocationContext.incomingPermissions += request
  }
  onStatusUpdate(decision)
  return decision
}
