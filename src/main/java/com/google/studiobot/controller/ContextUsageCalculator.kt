package com.google.studiobot.controller

import com.google.studiobot.agentsdk.models.ModelSet

/** How much of a model's context a conversation uses. */
object ContextUsageCalculator {
  /**
   * The share of the context of the models of [modelSet] that [usedTokens] leave free, 0 to 1;
   * null when the limit is unknown.
   */
  fun getContextRemaining(usedTokens: Long, modelSet: ModelSet.Source): Float? {
    val tokenLimit = modelSet.inputTokenLimit
    if (tokenLimit <= 0) return null
    return (1f - usedTokens.toFloat() / tokenLimit).coerceIn(0f, 1f)
  }
}
