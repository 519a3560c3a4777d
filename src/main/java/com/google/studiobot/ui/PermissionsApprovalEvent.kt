package com.google.studiobot.ui

/** What the user decided on the pending permission request of a tool call step. */
sealed interface PermissionsApprovalEvent {
  /** Allowed the step [stepId] of [trajectoryId]; [always] remembers the decision. */
  data class Approve(val trajectoryId: String, val stepId: String, val always: Boolean) :
    PermissionsApprovalEvent

  /** Refused the step [stepId] of [trajectoryId]. */
  data class Deny(val trajectoryId: String, val stepId: String) : PermissionsApprovalEvent
}
