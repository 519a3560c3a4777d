package com.google.studiobot.agentsdk.permissions

import com.google.studiobot.agentsdk.permissions.AiExcludeService.ExclusionStatus
import com.google.studiobot.agentsdk.permissions.FilePermission.FileOperations
import com.google.studiobot.agentsdk.permissions.FilePermission.FileTypes
import com.google.studiobot.datamodel.icons.ToolIconEnum
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import java.io.File

/**
 * Permission for [fileOperations] on [fileTypes] inside the project, approved or denied as a
 * whole.
 */
class ProjectFilePermission(
  id: String,
  displayName: String,
  val fileOperations: FileOperations,
  val fileTypes: FileTypes,
  override val defaultState: PermissionState = PermissionState.STATE_ASK,
  hint: String = "",
  icon: ToolIconEnum = ToolIconEnum.READ,
) : Permission(id, displayName, hint, icon) {

  /**
   * Files outside the project are left to others. Files excluded by .aiexclude are denied, and
   * git-ignored files are asked for until their access is allowed.
   */
  override fun match(
    context: PermissionChecker.Context,
    request: PermissionRequest,
    state: PermissionState,
  ): PermissionDecision? {
    if (request !is FilePermissionRequest) return null
    if (request.operation !in fileOperations || request.type !in fileTypes) return null
    if (!request.isInProject()) return null
    when (request.getAiExclusionStatus()) {
      ExclusionStatus.EXCLUDED_BY_AIEXCLUDE ->
        return PermissionDecision.Denied("The file is excluded from agent access by an .aiexclude file.")
      ExclusionStatus.EXCLUDED_BY_GITIGNORE ->
        if (!isGitIgnoredFileAccessAllowed(context)) return PermissionDecision.ASK
      else -> {}
    }
    return (state as? SimplePermissionState)?.decision?.takeIf { it != PermissionDecision.ASK }
  }

  companion object {
    /** A permission for [fileOperations] on [fileTypes] in the project, starting at [state]. */
    fun create(
      fileOperations: FileOperations,
      fileTypes: FileTypes,
      state: PermissionState = PermissionState.STATE_ASK,
    ): ProjectFilePermission =
      ProjectFilePermission(
        "project.$fileOperations.$fileTypes",
        "${fileOperations.operations.first().verb.replaceFirstChar { it.uppercase() }} ${fileTypes.displayName()} in the project",
        fileOperations,
        fileTypes,
        state,
      )

    /** True if [file] is the project folder or inside it. */
    fun isInProject(file: File, project: Project): Boolean {
      val basePath = project.basePath ?: return false
      return file.safeCanonicalFile().toPath().startsWith(File(basePath).safeCanonicalFile().toPath())
    }

    /** True if [file] is a local file in the project folder. */
    fun isInProject(file: VirtualFile, project: Project): Boolean =
      file.isInLocalFileSystem && isInProject(File(file.path), project)
  }
}
