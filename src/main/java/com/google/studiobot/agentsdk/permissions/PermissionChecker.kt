package com.google.studiobot.agentsdk.permissions

import com.intellij.openapi.project.Project
import java.nio.file.Path

/**
 * Decides permission requests for one agent from its [settings]. Files under [allowlistedRoots]
 * (the agent's own storage) are always accessible.
 */
class PermissionChecker(
  val project: Project,
  permissionSettings: PermissionSettings,
  private val allowlistedRoots: List<Path> = emptyList(),
) {
  /** The settings the decisions come from and the user's choices go to. */
  val settings: PermissionSettings = permissionSettings

  /** A checker on the project's stored settings, with [granted] allowed and [denied] denied. */
  constructor(
    granted: List<Permission>,
    denied: List<Permission>,
    project: Project,
  ) : this(project, PermissionSettings.getPermissionSettings(project).withPermissions(granted, denied))

  /** What a permission check needs: the project and the checker. */
  data class Context(val project: Project, val checker: PermissionChecker)

  /** Returns the decision for [request]. */
  fun getDecision(context: Context, request: AbstractPermissionRequest): PermissionDecision {
    if (request is FilePermissionRequest && isAllowlisted(request)) {
      return PermissionDecision.Approved("The file is in the agent's own storage.")
    }
    return settings.getDecision(context, request)
  }

  /**
   * Returns the questions to put to the user for the parts of [request] not yet approved, or null
   * if all of it is approved.
   */
  fun getMissingApprovals(
    context: Context,
    request: AbstractPermissionRequest,
  ): List<PermissionRequest.ApprovalOptions>? {
    if (getDecision(context, request) is PermissionDecision.Approved) return null
    val missing = settings.getMissing(context, request) as? AbstractPermissionRequest ?: return null
    val requests =
      if (missing is CompositePermissionRequest && missing.allOf) missing.requests else listOf(missing)
    return requests.mapIndexed { i, r -> r.getApprovalOptions(context, brief = i > 0) }
  }

  /** Replaces the state of [permission] with [update] of it and stores the settings. */
  fun updateState(permission: Permission, update: (PermissionState) -> PermissionState) {
    settings[permission] = update(settings.getPermissionState(permission))
    settings.store()
  }

  private fun isAllowlisted(request: FilePermissionRequest): Boolean {
    val path = request.matchFile.toPath()
    return allowlistedRoots.any { path.startsWith(it.toAbsolutePath().normalize()) }
  }
}
