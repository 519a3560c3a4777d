/*
 * Represents a user-facing log message as a trajectory step that is always done and final, is
 * never sent to the model, and serializes under the name UserLogStep.
 */
package com.google.studiobot.agentsdk.trajectory

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient

@Serializable
@SerialName("UserLogStep")
internal data class UserLogStepImpl(
  override val id: String,
  override val text: String,
  override val severity: Severity,
  override val includedInPersistence: Boolean = true,
  @Transient val errorType: UserLogErrorType? = null,
) : UserLogStep, PersistableStep {
  override val status: StepStatus
    get() = StepStatus.DONE

  override fun isFinalState(): Boolean {
    return true
  }

  override fun isSentToModel(): Boolean {
    return false
  }

  override val type: StepType
    get() = StepType.USER_LOG

  override fun toString(): String {
    return "UserLog($text, $severity)"
  }
}
