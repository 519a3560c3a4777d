package com.google.studiobot.datamodel.tools

import kotlinx.serialization.Serializable

/**
 * The result of a tool call: the [message] sent back to the model and its [executionStatus].
 */
@Serializable
data class Response(
  val message: String,
  val executionStatus: ToolExecutionStatus,
) {
  /** True when the tool ran without an error. */
  val isSuccess: Boolean
    get() = executionStatus == ToolExecutionStatus.OK ||
      executionStatus == ToolExecutionStatus.SUB_AGENT_RESULT ||
      executionStatus == ToolExecutionStatus.BUILD_FINISHED_SUCCESSFULLY

  companion object {
    /** The response of a step whose tool has not answered yet. */
    val UNDEFINED: Response = Response("", ToolExecutionStatus.UNDEFINED_STATUS)

    /** A successful response carrying [message]. */
    fun success(
      message: String,
      executionStatus: ToolExecutionStatus = ToolExecutionStatus.OK,
    ): Response = Response(message, executionStatus)

    /** A failed response carrying [message]. */
    fun error(
      message: String,
      status: ToolExecutionStatus = ToolExecutionStatus.ERROR_OCCURRED,
    ): Response = Response(message, status)
  }
}
