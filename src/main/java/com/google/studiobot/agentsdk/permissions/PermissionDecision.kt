package com.google.studiobot.agentsdk.permissions

import kotlinx.serialization.Serializable

/** The outcome of checking a [PermissionRequest]. */
@Serializable
sealed class PermissionDecision {
  /** Why the decision was made, shown to the user and the model, if known. */
  abstract val rationale: String?

  /** The request may go ahead. */
  @Serializable
  data class Approved(override val rationale: String? = null) : PermissionDecision()

  /** The request must not go ahead. */
  @Serializable
  data class Denied(override val rationale: String? = null) : PermissionDecision()

  /** The user has to be asked. */
  @Serializable
  data object Ask : PermissionDecision() {
    override val rationale: String?
      get() = null
  }

  /** An administrator's policy forbids the request; the user cannot change it. */
  @Serializable
  data class LockedByAdministrator(override val rationale: String? = null) : PermissionDecision()

  companion object {
    val APPROVED = Approved()
    val DENIED = Denied()
    val ASK = Ask
  }
}
