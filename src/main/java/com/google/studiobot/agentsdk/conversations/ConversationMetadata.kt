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
  /** Tokens of the context the model last read and wrote; 0 before its first answer. */
  private val promptTokens: Long = 0L,
  /** How often the conversation was summarised to free context. */
  private val summarizedCount: Int = 0,
) {
  /** The tokens the conversation's context holds, as the model last counted them. */
  fun getTotalPromptTokens(): Long = promptTokens

  /** How often the conversation was summarised to free context. */
  fun getConversationSummarizedCount(): Int = summarizedCount

  /**
   * A zero or negative lastUserQueryTime counts as no user query.
   */
  fun hasUserQuery(): Boolean {
    return timestamps.lastUserQueryTime > 0
  }
}
