package com.google.studiobot.datamodel.models

/** One streamed piece of a model's answer. */
data class ModelResponse(
  val deltaText: String? = null,
  val deltaThinking: String? = null,
  val deltaSignature: String? = null,
  val deltaToolCalls: List<ToolCall> = emptyList(),
  val usage: ModelUsageStats? = null,
  val modelName: String? = null,
) {
  /** The text of this piece, empty when it carries none. */
  val text: String
    get() = deltaText ?: ""
}
