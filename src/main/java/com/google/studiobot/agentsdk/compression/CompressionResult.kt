package com.google.studiobot.agentsdk.compression

import com.google.studiobot.agentsdk.trajectory.CompressionStep

/**
 * The outcome of a compression: the token counts before ([originalTokens]) and after
 * ([newTokenCount]), the [summaryText], and the [step] to add to the trajectory, or the [reason]
 * there is none.
 */
data class CompressionResult(
  val originalTokens: Long,
  val newTokenCount: Long,
  val summaryText: String?,
  val tokenLimit: Long,
  val reason: String? = null,
  val step: CompressionStep? = null,
)
