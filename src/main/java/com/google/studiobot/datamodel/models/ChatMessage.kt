package com.google.studiobot.datamodel.models

import com.google.studiobot.datamodel.data.Blob

/** One turn of the chat history sent to a model. */
sealed interface ChatMessage {
  /** The text of the turn. */
  val text: String
}

/** A user turn: [text] and attached [images]. */
data class UserChatMessage(override val text: String, val images: List<Blob> = emptyList()) :
  ChatMessage

/** A model turn, with the tool calls it made and its thought, if kept. */
data class ModelChatMessage(
  override val text: String,
  val toolCalls: List<ToolCall>,
  val thought: String?,
  val thoughtSignature: String?,
) : ChatMessage

/** The results of the tool calls of the previous model turn. */
data class ToolResultChatMessage(
  override val text: String,
  val toolResponses: List<ToolResponse>,
  val images: List<Blob> = emptyList(),
) : ChatMessage

/** The [response] of the tool call [toolCallId] to the tool [name]. */
data class ToolResponse(val toolCallId: String, val name: String, val response: String)
