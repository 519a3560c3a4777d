package com.google.studiobot.ui

/** Whether a tool call step waits for the user's permission. */
sealed interface PermissionsApprovalUiState {
  /** No step waits for permission. */
  data object NothingToApprove : PermissionsApprovalUiState

  /**
   * The step [stepId] of [trajectoryId] asks [question] (markdown); [options] are the answers'
   * labels, the default one at [defaultOptionIndex].
   */
  data class Pending(
    val trajectoryId: String,
    val stepId: String,
    val question: String = "",
    val options: List<String> = emptyList(),
    val defaultOptionIndex: Int = 0,
  ) : PermissionsApprovalUiState
}
