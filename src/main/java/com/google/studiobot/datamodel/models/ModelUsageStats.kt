package com.google.studiobot.datamodel.models

import kotlinx.serialization.Serializable

/** Token counts of one model call; [totalTokens] is the size of the whole context. */
@Serializable
data class ModelUsageStats(
  val inputTokens: Long = 0L,
  val outputTokens: Long = 0L,
  val cacheReadTokens: Long = 0L,
  val totalTokens: Long = inputTokens + outputTokens,
)
