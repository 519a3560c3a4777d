package com.google.aiplugin.agents.tools

import com.google.studiobot.agentsdk.permissions.PermissionRequest

/** Where the user's approval of a tool call comes from. */
interface UserApprovalProvider {
  /** The current status. */
  val approvalStatus: ApprovalStatus

  /** Suspends until the status is a [ApprovalStatus.Decision] and returns it. */
  suspend fun waitForApprovalDecision(): ApprovalStatus.Decision

  /** Whether a tool call may go on. */
  sealed interface ApprovalStatus {
    /** A final status. */
    sealed interface Decision : ApprovalStatus

    /** Allowed without asking the user. */
    data object AutoApproved : Decision

    /** Allowed by the user. */
    data object ManuallyApproved : Decision

    /** Refused. */
    data object Rejected : Decision

    /**
     * Waiting for the user.
     *
     * @param missingPermissions the permissions the user can grant, or null when the user is asked
     *   to approve this one call.
     */
    class AskForPermission(
      val missingPermissions: List<PermissionRequest.ApprovalOptions>? = null
    ) : ApprovalStatus
  }
}
