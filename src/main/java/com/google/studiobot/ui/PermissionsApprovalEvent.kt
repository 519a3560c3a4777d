package com.google.studiobot.ui

/** What the user decided on the pending permission request of a tool call step. */
sealed interface PermissionsApprovalEvent {
  /** Chose the answer [optionIndex] for the step [stepId] of [trajectoryId]. */
  data class SelectOption(val trajectoryId: String, val stepId: String, val optionIndex: Int) :
    PermissionsApprovalEvent
}
