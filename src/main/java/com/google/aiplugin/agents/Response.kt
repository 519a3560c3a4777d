package com.google.aiplugin.agents

import com.android.tools.idea.studiobot.Blob
import com.android.tools.idea.studiobot.FileChange

/**
 * The result of a tool call, handed back to the model.
 *
 * @param status the text the model reads; an error's text starts with "Error: ".
 * @param executionStatus how the call ended.
 * @param blob binary content returned with the text, such as an image that was read.
 * @param fileChanges the files the call changed.
 * @param error the message of a failed call, or null when the call did its work.
 */
data class Response(
  val status: String?,
  val executionStatus: ToolExecutionStatus = ToolExecutionStatus.OK,
  val blob: Blob? = null,
  val fileChanges: List<FileChange> = emptyList(),
  val error: String? = null,
) {
  /** How a tool call ended. */
  enum class ToolExecutionStatus {
    OK,
    ERROR_OCCURRED,
    MALFORMATTED_TOOL_CALL,
    ERR_USER_REJECTED_PROPOSAL,
    ERR_FILE_NOT_FOUND,
    ERR_FILE_IS_DIRECTORY,
    ERR_FILE_NOT_IN_PROJECT,
    ERR_FILE_BLOCKED_BY_AI_EXCLUDE,
    ERR_FILE_BLOCKED_BY_GIT_IGNORE,
    ERR_FILE_MODIFIED_BY_SOMEONE_ELSE,
    ERR_INVALID_LINE_RANGE,
    ERR_IO_EXCEPTION,
    ERR_REPLACE_TEXT_NO_OCCURRENCES_FOUND_TO_REPLACE,
    BUILD_FINISHED_SUCCESSFULLY,
    BUILD_FINISHED_WITH_ERRORS,
    BUILD_FAILED,
    BUILD_INTERRUPTED,
    BUILD_TASK_NOT_FOUND;

    /** Whether the call failed. */
    val isError: Boolean
      get() =
        this != OK && this != BUILD_FINISHED_SUCCESSFULLY && this != BUILD_FINISHED_WITH_ERRORS
  }

  companion object {
    /** A call that did its work; [content] is what the model reads. */
    fun success(
      content: String,
      status: ToolExecutionStatus = ToolExecutionStatus.OK,
      blob: Blob? = null,
      fileChanges: List<FileChange> = emptyList(),
    ) = Response(content, status, blob, fileChanges)

    /** A call that failed with [message]. */
    fun error(message: String?, status: ToolExecutionStatus = ToolExecutionStatus.ERROR_OCCURRED) =
      Response("Error: $message", status, error = message ?: "")
  }
}
