package com.google.studiobot.ui.api

import com.google.studiobot.agentsdk.agents.AgentConfiguration
import com.google.studiobot.agentsdk.models.ModelId

/** Which conversation receives a query. */
sealed interface ConversationTarget {
  /**
   * A new conversation of [agentConfiguration] (the generic agent when null), on [modelId] when
   * given.
   */
  data class NewConversation(
    val agentConfiguration: AgentConfiguration? = null,
    val modelId: ModelId? = null,
  ) : ConversationTarget

  /** The conversation [conversationId]. */
  data class Existing(val conversationId: String) : ConversationTarget
}
