/*
 * Defines the event types that conversations emit as one sealed interface of immutable data
 * classes. Every event carries the same four common fields: the trajectory it belongs to, a
 * slash-command flag, a conversation id and a creation timestamp. Subtypes add their own payload,
 * such as a step, a model request or response, or tool and skill lists. The conversation id
 * defaults to the placeholder "<unset>" and is filled in afterwards by withConversationId, which
 * copies the event with the new id. Code that compares trajectory and conversation ids should
 * therefore run only on events that have passed through withConversationId.
 */
package com.google.studiobot.agentsdk.conversations

import com.google.studiobot.agentsdk.trajectory.ModelResponseStep
import com.google.studiobot.agentsdk.trajectory.Step
import com.google.studiobot.agentsdk.trajectory.StepStatus
import com.google.studiobot.agentsdk.trajectory.ToolCallStep
import com.google.studiobot.datamodel.models.ModelRequest
import com.google.studiobot.datamodel.models.ModelResponse
import com.google.studiobot.datamodel.skills.Skill

/**
 * Sealed interface for events emitted by conversations.
 */
sealed interface ConversationEvent {
  /**
   * Identifies the trajectory that produced the event; isFromSubAgent compares it against
   * conversationId.
   */
  val trajectoryId: String
  /**
   * Every subtype defaults this to false, so a producer must pass true explicitly for events
   * caused by a slash command.
   */
  val fromSlashCommand: Boolean
  /**
   * Every subtype defaults this to the literal "<unset>" until withConversationId replaces it. For
   * example, with trajectoryId "t1" and conversationId still "<unset>", isFromSubAgent returns
   * true, because the two strings differ.
   */
  val conversationId: String

  /** An event comes from a sub-agent when its trajectory differs from the conversation's own. */
  fun isFromSubAgent(): Boolean = trajectoryId != conversationId

  /**
   * Every subtype defaults this to System.currentTimeMillis(), evaluated when the event is
   * constructed, so it is wall-clock epoch milliseconds. copy keeps the existing value, so
   * restamping the conversation id does not change the time.
   */
  val timestamp: Long

  // ---------------------------------------------------------------------------
  // Query and Status Events
  // ---------------------------------------------------------------------------

  /** The beginning of a new user query. */
  data class UserQueryStarted(
    override val trajectoryId: String,
    val parentTrajectoryId: String? = null,
    override val fromSlashCommand: Boolean = false,
    override val conversationId: String = "<unset>",
    override val timestamp: Long = System.currentTimeMillis(),
  ) : ConversationEvent

  /** The end of a user query, possibly with an error. */
  data class UserQueryFinished(
    override val trajectoryId: String,
    val error: Throwable? = null,
    override val fromSlashCommand: Boolean = false,
    override val conversationId: String = "<unset>",
    override val timestamp: Long = System.currentTimeMillis(),
  ) : ConversationEvent

  /**
   * Reports the conversation's saved status. It has no other payload beyond the common fields.
   */
  data class ConversationSaved(
    override val trajectoryId: String,
    val status: ConversationStatus,
    override val fromSlashCommand: Boolean = false,
    override val conversationId: String = "<unset>",
    override val timestamp: Long = System.currentTimeMillis(),
  ) : ConversationEvent {
    /**
     * Computed from status on each access rather than stored, so it can never disagree with
     * status. The ReplaceWith expression lets the IDE rewrite callers to the direct comparison.
     */
    @Deprecated("Use status instead", ReplaceWith("status == ConversationStatus.RUNNING"))
    val isRunning: Boolean
      get() = status == ConversationStatus.RUNNING
  }

  // ---------------------------------------------------------------------------
  // Trajectory and Step Events
  // ---------------------------------------------------------------------------

  /** A new step has been added to the trajectory. */
  data class StepAdded(
    override val trajectoryId: String,
    val step: Step,
    override val fromSlashCommand: Boolean = false,
    override val conversationId: String = "<unset>",
    override val timestamp: Long = System.currentTimeMillis(),
  ) : ConversationEvent

  /** Indicates that trajectory or step state has changed. */
  data class TrajectoryModified(
    override val trajectoryId: String,
    override val fromSlashCommand: Boolean = false,
    override val conversationId: String = "<unset>",
    override val timestamp: Long = System.currentTimeMillis(),
  ) : ConversationEvent

  /**
   * Carries only the common fields, with no step or count, so listeners learn only which
   * trajectory was cleared.
   */
  data class TrajectoryCleared(
    override val trajectoryId: String,
    override val fromSlashCommand: Boolean = false,
    override val conversationId: String = "<unset>",
    override val timestamp: Long = System.currentTimeMillis(),
  ) : ConversationEvent


  // ---------------------------------------------------------------------------
  // Tool Call Events
  // ---------------------------------------------------------------------------

  /** The status of a tool call step has changed. */
  data class ToolCallStatusChanged(
    override val trajectoryId: String,
    val step: ToolCallStep,
    val oldStatus: StepStatus,
    val newStatus: StepStatus,
    override val fromSlashCommand: Boolean = false,
    override val conversationId: String = "<unset>",
    override val timestamp: Long = System.currentTimeMillis(),
  ) : ConversationEvent

  /** A tool call step has started. */
  data class ToolCallStarted(
    override val trajectoryId: String,
    val step: ToolCallStep,
    override val fromSlashCommand: Boolean = false,
    override val conversationId: String = "<unset>",
    override val timestamp: Long = System.currentTimeMillis(),
  ) : ConversationEvent

  /**
   * Carries just the affected ToolCallStep. Unlike ToolCallStatusChanged, it has no old and new
   * status pair, so listeners must read whatever they need from the step itself.
   */
  data class ToolCallRemapped(
    override val trajectoryId: String,
    val step: ToolCallStep,
    override val fromSlashCommand: Boolean = false,
    override val conversationId: String = "<unset>",
    override val timestamp: Long = System.currentTimeMillis(),
  ) : ConversationEvent

  /**
   * durationMs and blockedDurationMs default to 0, so a zero may simply mean the producer did not
   * supply a value. They come after conversationId in the parameter order, so positional
   * constructor calls must supply fromSlashCommand and conversationId before reaching them; named
   * arguments avoid that.
   */
  data class ToolCallFinished(
    override val trajectoryId: String,
    val step: ToolCallStep,
    override val fromSlashCommand: Boolean = false,
    override val conversationId: String = "<unset>",
    val durationMs: Long = 0L,
    val blockedDurationMs: Long = 0L,
    override val timestamp: Long = System.currentTimeMillis(),
  ) : ConversationEvent

  // ---------------------------------------------------------------------------
  // Loading Events
  // ---------------------------------------------------------------------------

  /** Start of tool loading. */
  data class ToolLoadingStarted(
    override val trajectoryId: String,
    override val fromSlashCommand: Boolean = false,
    override val conversationId: String = "<unset>",
    override val timestamp: Long = System.currentTimeMillis(),
  ) : ConversationEvent

  /** End of tool loading. */
  data class ToolLoadingFinished(
    override val trajectoryId: String,
    val toolNames: List<String>,
    override val fromSlashCommand: Boolean = false,
    override val conversationId: String = "<unset>",
    override val timestamp: Long = System.currentTimeMillis(),
  ) : ConversationEvent

  /** Start of skill loading. */
  data class SkillLoadingStarted(
    override val trajectoryId: String,
    override val fromSlashCommand: Boolean = false,
    override val conversationId: String = "<unset>",
    override val timestamp: Long = System.currentTimeMillis(),
  ) : ConversationEvent

  /** End of skill loading. */
  data class SkillLoadingFinished(
    override val trajectoryId: String,
    val skills: List<Skill>,
    override val fromSlashCommand: Boolean = false,
    override val conversationId: String = "<unset>",
    override val timestamp: Long = System.currentTimeMillis(),
  ) : ConversationEvent

  // ---------------------------------------------------------------------------
  // Model Events
  // ---------------------------------------------------------------------------

  /**
   * Emitted when a request is sent to the model.
   */
  data class ModelRequestStarted(
    override val trajectoryId: String,
    val request: ModelRequest,
    override val fromSlashCommand: Boolean = false,
    override val conversationId: String = "<unset>",
    override val timestamp: Long = System.currentTimeMillis(),
  ) : ConversationEvent

  /** Emitted when a model response is received. */
  data class ModelResponseReceived(
    override val trajectoryId: String,
    val response: ModelResponse,
    override val fromSlashCommand: Boolean = false,
    override val conversationId: String = "<unset>",
    override val timestamp: Long = System.currentTimeMillis(),
  ) : ConversationEvent

  /** Emitted when a request to the model fails. */
  data class ModelRequestFailed(
    override val trajectoryId: String,
    val exception: Throwable,
    val retryCount: Int,
    override val fromSlashCommand: Boolean = false,
    override val conversationId: String = "<unset>",
    override val timestamp: Long = System.currentTimeMillis(),
  ) : ConversationEvent

  /** Emitted when a model interaction is complete, carrying the resulting response step. */
  data class ModelInteractionFinished(
    override val trajectoryId: String,
    val modelResponseStep: ModelResponseStep,
    override val fromSlashCommand: Boolean = false,
    override val conversationId: String = "<unset>",
    override val timestamp: Long = System.currentTimeMillis(),
  ) : ConversationEvent

  // ---------------------------------------------------------------------------
  // Trajectory Updater Events
  // ---------------------------------------------------------------------------

  data class TrajectoryUpdaterFinished(
    override val trajectoryId: String,
    val pulledStepsCount: Int,
    override val fromSlashCommand: Boolean = false,
    override val conversationId: String = "<unset>",
    override val timestamp: Long = System.currentTimeMillis(),
  ) : ConversationEvent

  // ---------------------------------------------------------------------------
  // Slash Command Events
  // ---------------------------------------------------------------------------

  data class SlashCommandStarted(
    override val trajectoryId: String,
    override val fromSlashCommand: Boolean = false,
    override val conversationId: String = "<unset>",
    override val timestamp: Long = System.currentTimeMillis(),
  ) : ConversationEvent

  /**
   * Carries only the common fields, like SlashCommandStarted. Its fromSlashCommand flag still
   * defaults to false unless the producer sets it.
   */
  data class SlashCommandFinished(
    override val trajectoryId: String,
    override val fromSlashCommand: Boolean = false,
    override val conversationId: String = "<unset>",
    override val timestamp: Long = System.currentTimeMillis(),
  ) : ConversationEvent

  /**
   * Carries the SlashCommand value as action. As with the other events, fromSlashCommand is not
   * set automatically and defaults to false.
   */
  data class SlashCommandInvoked(
    override val trajectoryId: String,
    val action: SlashCommand,
    override val fromSlashCommand: Boolean = false,
    override val conversationId: String = "<unset>",
    override val timestamp: Long = System.currentTimeMillis(),
  ) : ConversationEvent
}

/**
 * Returns a copy of the event with conversationId replaced; the original is left untouched because
 * every subtype is an immutable data class. Each branch calls that subtype's own generated copy,
 * which keeps all other fields, including timestamp and payload, unchanged. The when is exhaustive
 * over the sealed interface and has no else branch, so adding a new subtype without a matching
 * branch here fails to compile instead of silently leaving its id as "<unset>". Applying it twice
 * with different ids simply keeps the last id.
 */
fun ConversationEvent.withConversationId(id: String): ConversationEvent =
  when (this) {
    is ConversationEvent.ModelInteractionFinished ->
      copy(conversationId = id)
    is ConversationEvent.ModelRequestFailed ->
      copy(conversationId = id)
    is ConversationEvent.ModelRequestStarted ->
      copy(conversationId = id)
    is ConversationEvent.ModelResponseReceived ->
      copy(conversationId = id)
    is ConversationEvent.SkillLoadingFinished ->
      copy(conversationId = id)
    is ConversationEvent.SkillLoadingStarted ->
      copy(conversationId = id)
    is ConversationEvent.SlashCommandFinished ->
      copy(conversationId = id)
    is ConversationEvent.SlashCommandInvoked ->
      copy(conversationId = id)
    is ConversationEvent.SlashCommandStarted ->
      copy(conversationId = id)
    is ConversationEvent.StepAdded ->
      copy(conversationId = id)
    is ConversationEvent.ToolCallFinished ->
      copy(conversationId = id)
    is ConversationEvent.ToolCallRemapped ->
      copy(conversationId = id)
    is ConversationEvent.ToolCallStarted ->
      copy(conversationId = id)
    is ConversationEvent.ToolCallStatusChanged ->
      copy(conversationId = id)
    is ConversationEvent.ToolLoadingFinished ->
      copy(conversationId = id)
    is ConversationEvent.ToolLoadingStarted ->
      copy(conversationId = id)
    is ConversationEvent.TrajectoryCleared ->
      copy(conversationId = id)
    is ConversationEvent.TrajectoryModified ->
      copy(conversationId = id)
    is ConversationEvent.TrajectoryUpdaterFinished ->
      copy(conversationId = id)
    is ConversationEvent.UserQueryFinished ->
      copy(conversationId = id)
    is ConversationEvent.UserQueryStarted ->
      copy(conversationId = id)
    is ConversationEvent.ConversationSaved ->
      copy(conversationId = id)
  }
