package com.google.studiobot.agentsdk.conversations

import com.google.studiobot.agentsdk.models.ModelId

/**
 * Immutable information about a conversation.
 */
data class ConversationMetadata(
  val id: String,
  val title: String?,
  val status: ConversationStatus,
  val timestamps: ConversationTimestamps = ConversationTimestamps(),
  val modelId: ModelId? = null,
) {
  /**
   * A zero or negative lastUserQueryTime counts as no user query.
   */
  fun hasUserQuery(): Boolean {
    return timestamps.lastUserQueryTime > 0
  }
}
