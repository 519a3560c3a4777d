package com.google.studiobot.agentsdk.conversations

import com.google.studiobot.agentsdk.models.ModelId
import com.google.studiobot.agentsdk.tools.UserRequest
import com.google.studiobot.agentsdk.trajectory.PersistableStep
import com.google.studiobot.agentsdk.trajectory.Step
import java.nio.file.AtomicMoveNotSupportedException
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.serialization.encodeToString

private val METADATA_JSON = "metadata.json"
private val IMMUTABLE_STEPS_JSONL = "steps.jsonl"
private val IN_PROGRESS_STEPS_JSON = "in_progress_steps.json"
private val STEP_LISTS_V1_JSON = "steps.json"

private fun List<PersistableStep>.toJsonl(): String {
  // The postfix ends every record with a newline, so appended batches stay one object per line. An
  // empty list still yields a single newline.
  return joinToString(separator = "\n", postfix = "\n") {
    TopLevelConversation.json.encodeToString(it)
  }
}

/**
 * Counts the leading run of steps in a final state, and the first non-final step ends it. For
 * example, [final, final, running, final] gives 2, an empty list gives 0 and an all-final list
 * gives its size.
 */
private fun List<PersistableStep>.getFirstImmutableStepCount(): Int {
  val index = indexOfFirst { !it.isFinalState() }
  return if (index == -1) {
    size
  } else {
    index
  }
}

fun computeConversationStatus(
  internalStatus: InternalConversationStatus,
  userRequests: Map<UserRequestKey, UserRequest<*>>,
): ConversationStatus {
  // Order matters here. CLOSED outranks pending user requests, and any pending request shows as
  // WAITING_FOR_USER even while running.
  return when {
    internalStatus == InternalConversationStatus.CLOSED -> ConversationStatus.CLOSED
    userRequests.isNotEmpty() -> ConversationStatus.WAITING_FOR_USER
    internalStatus == InternalConversationStatus.RUNNING -> ConversationStatus.RUNNING
    else -> ConversationStatus.READY
  }
}

/**
 * WAITING_FOR_USER comes from pending requests rather than stored state, so converting back to
 * internal status loses it.
 */
private fun ConversationStatus.toInternal() = when (this) {
  ConversationStatus.READY -> InternalConversationStatus.READY
  ConversationStatus.RUNNING -> InternalConversationStatus.RUNNING
  ConversationStatus.WAITING_FOR_USER ->
    // Fallback: treat as ready.
    InternalConversationStatus.READY
  ConversationStatus.CLOSED -> InternalConversationStatus.CLOSED
}

fun ModelId.toPersistedModelId(): PersistedModelId {
  return when (this) {
    is ModelId.Default -> PersistedModelId(providerClass = providerClass)
    is ModelId.Custom ->
      PersistedModelId(providerClass = providerClass, providerName = providerName, id = id)
  }
}

fun PersistedModelId.toModelId(): ModelId {
  // The local copy lets the null check smart-cast the property.
  val id = id
  return if (id == null) {
    ModelId.Default(providerClass = providerClass)
  } else {
    ModelId.Custom(
      providerClass = providerClass,
      providerName = providerName,
      id = id,
    )
  }
}

/**
 * The when must name every event type, so each new subtype needs its own branch here.
 */
private fun ConversationEvent.fromSlashCommand(): ConversationEvent {
  return when (val e = this) {
    is ConversationEvent.ModelInteractionFinished -> e.copy(isFromSlashCommand = true)
    is ConversationEvent.ModelRequestFailed -> e.copy(isFromSlashCommand = true)
    is ConversationEvent.ModelRequestStarted -> e.copy(isFromSlashCommand = true)
    is ConversationEvent.ModelResponseReceived -> e.copy(isFromSlashCommand = true)
    is ConversationEvent.SkillLoadingFinished -> e.copy(isFromSlashCommand = true)
    is ConversationEvent.SkillLoadingStarted -> e.copy(isFromSlashCommand = true)
    is ConversationEvent.SlashCommandFinished -> e.copy(isFromSlashCommand = true)
    is ConversationEvent.SlashCommandInvoked -> e.copy(isFromSlashCommand = true)
    is ConversationEvent.SlashCommandStarted -> e.copy(isFromSlashCommand = true)
    is ConversationEvent.StepAdded -> e.copy(isFromSlashCommand = true)
    is ConversationEvent.ToolCallFinished -> e.copy(isFromSlashCommand = true)
    is ConversationEvent.ToolCallRemapped -> e.copy(isFromSlashCommand = true)
    is ConversationEvent.ToolCallStarted -> e.copy(isFromSlashCommand = true)
    is ConversationEvent.ToolCallStatusChanged -> e.copy(isFromSlashCommand = true)
    is ConversationEvent.ToolLoadingFinished -> e.copy(isFromSlashCommand = true)
    is ConversationEvent.ToolLoadingStarted -> e.copy(isFromSlashCommand = true)
    is ConversationEvent.TrajectoryCleared -> e.copy(isFromSlashCommand = true)
    is ConversationEvent.TrajectoryModified -> e.copy(isFromSlashCommand = true)
    is ConversationEvent.TrajectoryUpdaterFinished -> e.copy(isFromSlashCommand = true)
    is ConversationEvent.UserQueryFinished -> e.copy(isFromSlashCommand = true)
    is ConversationEvent.UserQueryStarted -> e.copy(isFromSlashCommand = true)
    is ConversationEvent.ConversationSaved -> e.copy(isFromSlashCommand = true)
  }
}

/**
 * Move the file from the current path to [to], replacing an existing file if needed and
 * performing atomically if possible.
 */
private fun Path.moveAtomicallyTo(to: Path) {
  // Filesystems without atomic moves fall back to a plain replacing move, and any other
  // IOException propagates.
  try {
    Files.move(this, to, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
  } catch (e: AtomicMoveNotSupportedException) {
    Files.move(this, to, StandardCopyOption.REPLACE_EXISTING)
  }
}

private fun <T> MutableStateFlow<List<T>>.getAndClear(): List<T> {
  val list = value
  value = emptyList()
  return list
}

// V1 decides finality from the step's status; V2 asks the step itself.
private val FINAL_STATE_LOGIC_V1: (Step) -> Boolean = { it.status.isFinalState }
private val FINAL_STATE_LOGIC_V2: (Step) -> Boolean = { it.isFinalState() }

internal const val INTERNAL_ERROR_WITH_MESSAGE =
  "An internal error has occurred: %s" +
    "\nPlease file a bug (`Help` > `Submit a Bug Report...`), and make sure to manually include your log file (`Help` > `Collect Logs and Diagnostic Data`)"

internal const val INTERNAL_ERROR =
  "An internal error has occurred, please file a bug (`Help` > `Submit a Bug Report...`), and make sure to manually include your log file (`Help` > `Collect Logs and Diagnostic Data`)"
