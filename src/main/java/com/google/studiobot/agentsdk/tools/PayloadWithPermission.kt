package com.google.studiobot.agentsdk.tools

import com.google.studiobot.agentsdk.permissions.AbstractPermissionRequest
import com.google.studiobot.agentsdk.permissions.PermissionChecker
import com.google.studiobot.agentsdk.permissions.PermissionDecision
import com.google.studiobot.agentsdk.permissions.PermissionRequest
import com.intellij.openapi.project.Project
import kotlinx.serialization.Serializable

/** The decision on one permission a tool call asked for. */
@Serializable
data class PermissionRequestResult(val decision: PermissionDecision)

/** A payload that records the permission decisions of its call. */
interface PayloadWithPermission<Args> : ToolCallPayload<Args> {
  /** The decisions, oldest first. */
  val permissions: List<PermissionRequestResult>

  /** This payload with [newPermission] added. */
  fun copyWithNewPermission(newPermission: PermissionRequestResult): ToolCallPayload<Args>

  /** Tells the user of a refused permission; null while nothing was refused. */
  override val statusMessage: String?
    get() =
      when (val decision = permissions.lastOrNull()?.decision) {
        is PermissionDecision.Denied -> "Rejected" + (decision.rationale?.let { ": $it" } ?: "")
        is PermissionDecision.LockedByAdministrator -> "Locked by an administrator"
        else -> super.statusMessage
      }
}

/**
 * Asks the user to approve [request] by one of the [approvalOptions]; the answer is the chosen
 * option's decision.
 */
class PermissionRequestPayload(
  val approvalOptions: List<PermissionRequest.ApprovalOptions>,
  val permissionChecker: PermissionChecker,
  val request: AbstractPermissionRequest,
  val project: Project,
) : UserRequest<PermissionDecision>() {
  /**
   * Gives each question the answer at [index] (its last one when it has fewer); the first answer
   * that does not approve decides.
   */
  fun select(index: Int): PermissionDecision {
    val decisions = approvalOptions.map { it.options[index.coerceAtMost(it.options.lastIndex)].select() }
    return decisions.firstOrNull { it !is PermissionDecision.Approved } ?: decisions.first()
  }
}
