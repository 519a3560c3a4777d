package com.google.studiobot.agentsdk.trajectory

import com.google.studiobot.datamodel.data.Blob
import com.google.studiobot.datamodel.models.ToolFunction
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** A user query. */
@Serializable
@SerialName("UserQueryStep")
data class UserQueryStepImpl(
  override val id: String,
  override val text: String,
  override val blobs: List<Blob> = emptyList(),
  override val payloads: List<UserQueryStep.UserQueryPayload> = emptyList(),
) : UserQueryStep, PersistableStep {
  override val type: StepType
    get() = StepType.USER_QUERY

  override val status: StepStatus
    get() = StepStatus.DONE
}

/** The system prompt. */
@Serializable
@SerialName("SystemStep")
data class SystemStepImpl(override val id: String, override val text: String) :
  SystemStep, PersistableStep {
  override val type: StepType
    get() = StepType.SYSTEM

  override val status: StepStatus
    get() = StepStatus.DONE
}

/** The tools offered to the model, as functions. */
@Serializable
@SerialName("FunctionStep")
data class FunctionStepImpl(override val id: String, val functions: List<ToolFunction>) :
  PersistableStep {
  override val type: StepType
    get() = StepType.FUNCTION

  override val status: StepStatus
    get() = StepStatus.DONE
}

/**
 * Plain context for the model. Of the [isEphemeral] ones, such as a reminder repeated each turn,
 * only the latest is sent.
 */
@Serializable
@SerialName("BasicContextStep")
data class BasicContextStepImpl(
  override val id: String,
  override val text: String,
  val isEphemeral: Boolean = false,
) : ContextStep, PersistableStep {
  override val type: StepType
    get() = StepType.CONTEXT

  override val status: StepStatus
    get() = StepStatus.DONE
}

/**
 * What changed in the IDE since the previous such step; [lastHistoryId], [lastTransientIndex] and
 * [activeFilePaths] tell where the next one starts.
 */
@Serializable
@SerialName("IdeContextStep")
data class IdeContextStepImpl(
  override val id: String,
  override val text: String,
  val lastHistoryId: Long,
  val lastTransientIndex: Long,
  val activeFilePaths: List<String>,
) : ContextStep, PersistableStep {
  override val type: StepType
    get() = StepType.CONTEXT

  override val status: StepStatus
    get() = StepStatus.DONE
}

/** The summary made by a context compression. */
@Serializable
@SerialName("CompressionStep")
data class CompressionStepImpl(
  val stepId: String,
  override val summary: String,
  override val delta: Int,
) : CompressionStep, PersistableStep {
  override val id: String
    get() = stepId

  override val type: StepType
    get() = StepType.COMPRESSION

  override val status: StepStatus
    get() = StepStatus.DONE
}
