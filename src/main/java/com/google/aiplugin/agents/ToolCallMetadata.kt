package com.google.aiplugin.agents

/** What was recorded about a tool call besides its arguments and response. */
data class ToolCallMetadata(
  /** The id of the call. */
  val toolCallId: String,
)
