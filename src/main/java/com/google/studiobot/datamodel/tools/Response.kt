package com.google.studiobot.datamodel.tools

import com.google.studiobot.datamodel.data.Blob
import kotlinx.serialization.Serializable

/**
 * The result of a tool call: the [message] sent back to the model, its [executionStatus] and the
 * [blobs] (images) the model gets with the message.
 */
@Serializable
data class Response(
  val message: String,
  val executionStatus: ToolExecutionStatus,
  val blobs: List<Blob> = emptyList(),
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

    /** A successful response carrying [message] and the images [blobs]. */
    fun success(message: String, blobs: List<Blob>): Response =
      Response(message, ToolExecutionStatus.OK, blobs)

    /** A failed response carrying [message]. */
    fun error(
      message: String,
      status: ToolExecutionStatus = ToolExecutionStatus.ERROR_OCCURRED,
    ): Response = Response(message, status)
  }
}
