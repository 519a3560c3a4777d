package com.google.studiobot.agentsdk.trajectory

/** One entry of a [Trajectory]: a user query, a model response, a tool call, a log line... */
interface Step {
  /** Unique within its trajectory. */
  val id: String

  /** The kind of the step. */
  val type: StepType

  /** Where the step is in its life. */
  val status: StepStatus

  /** True once the step no longer changes. */
  fun isFinalState(): Boolean = status.isFinalState

  /** True if the step is part of the history sent to the model. */
  fun isSentToModel(): Boolean = true
}

/** The kinds of [Step]. */
enum class StepType {
  USER_QUERY,
  MODEL_RESPONSE,
  TOOL_CALL,
  USER_LOG,
  SYSTEM,
  FUNCTION,
  CONTEXT,
  COMPRESSION,
}

/** The life of a [Step]. */
enum class StepStatus(val isFinalState: Boolean) {
  RUNNING(false),
  WAITING_FOR_USER(false),
  DONE(true),
  INVALID(true),
  INTERRUPTED(true),
}

/** A step that may be left out when its trajectory is saved. */
interface SelectablePersistenceStep : Step {
  /** False if the step is not saved. */
  val includedInPersistence: Boolean
}

/** A step made of text. */
interface TextBaseStep : Step {
  /** The text of the step. */
  val text: String
}

/** The system prompt of a trajectory. */
interface SystemStep : TextBaseStep

/** Context added for the model (IDE state, reminders); the user does not write it. */
interface ContextStep : TextBaseStep

/** A line shown to the user (an error, a warning, a notice); never sent to the model. */
interface UserLogStep : TextBaseStep, SelectablePersistenceStep {
  /** How serious the line is. */
  val severity: Severity
}

/** The severity of a [UserLogStep]. */
enum class Severity {
  ERROR,
  WARNING,
  WEAK_WARNING,
  INFO,
}

/** Why the harness logged an error for the user. */
enum class UserLogErrorType {
  MODEL_QUERY_FAILED,
  MAX_RETRIES_EXCEEDED,
  LIMIT_REACHED,
  INTERNAL_ERROR,
}

/** The summary that stands for the steps a context compression took out. */
interface CompressionStep : Step {
  /** The summary of the compressed steps. */
  val summary: String

  /**
   * How many execution steps just before this step are kept as they are; the ones before them,
   * back to the previous compression, are replaced by [summary].
   */
  val delta: Int
}
