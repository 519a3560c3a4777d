package com.google.studiobot.datamodel.models

/** One model call: the system prompt, the tools offered, the chat history and the settings. */
data class ModelRequest(
  val systemPrompt: String,
  val tools: List<ToolFunction>,
  val messages: List<ChatMessage>,
  val generationConfig: GenerationConfig,
)
