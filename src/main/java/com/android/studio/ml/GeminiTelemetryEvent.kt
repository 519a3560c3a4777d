package com.android.studio.ml

import com.google.aiplugin.agents.tools.telemetry.ToolSpecificMetadata

/** Telemetry of the agent's conversations, as reported to metrics. */
sealed class GeminiTelemetryEvent {
  /** Which message of which thread, and which model, an event belongs to. */
  data class EventEnvelope(
    val messageId: String,
    val threadId: String,
    val parentMessageId: String?,
    val isAgenticChat: Boolean,
    val modelId: String?,
    val modelProviderId: String?,
  )

  /** The span of one tool call: its time, own and with the agent, and its outcome. */
  data class ToolExecutionSpan(
    val toolName: String,
    val toolCallId: String,
    val durationInMillis: Long,
    val agentTimeInMillis: Long,
    val status: ExecutionStatus,
    val responseStatus: ResponseStatus,
    val toolSpecificMetadata: ToolSpecificMetadata?,
  ) {
    /** How the call ended. */
    enum class ExecutionStatus {
      UNKNOWN_STATUS,
      SUCCESS,
      INTERNAL_ERROR,
      INTERRUPTED,
    }

    /** What the tool answered. */
    enum class ResponseStatus {
      UNKNOWN_RESPONSE_STATUS,
      OK,
      ERROR_OCCURRED,
      ERR_FILE_NOT_FOUND,
      ERR_FILE_INACCESSIBLE,
      ERR_FILE_NOT_IN_PROJECT,
      ERR_FILE_BLOCKED_BY_AI_EXCLUDE,
      ERR_FILE_BLOCKED_BY_GIT_IGNORE,
      ERR_FILE_CRITIC_TIMED_OUT,
      ERR_FILE_IS_DIRECTORY,
      ERR_FILE_MODIFIED_BY_SOMEONE_ELSE,
      ERR_INVALID_LINE_RANGE,
      ERR_IO_EXCEPTION,
      ERR_USER_REJECTED_PROPOSAL,
      ERR_REPLACE_TEXT_NO_OCCURRENCES_FOUND_TO_REPLACE,
      ERR_INVALID_ARGUMENTS,
      ERR_INVALID_URL,
      BUILD_FINISHED_SUCCESSFULLY,
      BUILD_FINISHED_WITH_ERRORS,
      BUILD_FAILED,
      BUILD_INTERRUPTED,
      BUILD_TASK_NOT_FOUND,
      GRADLE_ERR_NO_MODULES,
      GRADLE_ERR_NOT_ANDROID,
      GRADLE_ERR_MODULE_NOT_FOUND,
      GRADLE_ERR_ARTIFACT_NOT_FOUND,
      GRADLE_ERR_VARIANT_NOT_FOUND,
      GRADLE_ERR_WRONG_ARTIFACT,
      GRADLE_ERR_MISSING_DATA,
      MALFORMATTED_TOOL_CALL,
      SUB_AGENT_RESULT,
      SUB_AGENT_ENDED_WITHOUT_RESPONSE,
      TOOL_EXECUTION_INTERRUPTED,
    }
  }

  /** A request to the model: its message count and size in characters. */
  data class RequestEvent(
    val messageListSize: Int,
    val systemPromptSize: Int,
    val requestSize: Long,
  )

  /** The token usage of a model's answer. */
  data class ResponseEvent(
    val responseInputToken: Int,
    val responseOutputToken: Int,
    val responseCachedToken: Int,
    val responseModelVersion: String?,
  )

  /** A span of the agent's own work. */
  data class AgentEvent(val eventEnvelope: EventEnvelope, val componentSpan: ToolExecutionSpan) :
    GeminiTelemetryEvent()

  /** A request to the model or its answer. */
  data class ServerEvent(
    val eventEnvelope: EventEnvelope,
    val requestEvent: RequestEvent? = null,
    val responseEvent: ResponseEvent? = null,
  ) : GeminiTelemetryEvent()
}
