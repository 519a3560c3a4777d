package com.google.studiobot.agentsdk.models

/** The agent that runs the conversations on a model, and what its chat shows. */
enum class AgentType(
  /** Whether the chat shows how much of the model's context a conversation uses. */
  val supportsContextUsage: Support?,
) {
  /** The assistant's own agent, which counts the context it sends. */
  GEMINI(Support(enabled = true));

  /** Whether a feature of the chat is on. */
  data class Support(val enabled: Boolean)
}
