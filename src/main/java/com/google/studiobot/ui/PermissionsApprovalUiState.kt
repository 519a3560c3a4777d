package com.google.studiobot.ui

/** Whether a tool call step waits for the user's permission. */
sealed interface PermissionsApprovalUiState {
  /** No step waits for permission. */
  data object NothingToApprove : PermissionsApprovalUiState

  /** The step [stepId] of [trajectoryId] waits for permission. */
  data class Pending(val trajectoryId: String, val stepId: String) : PermissionsApprovalUiState
}
