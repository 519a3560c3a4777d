package com.google.studiobot.agentsdk.compression

import com.google.studiobot.agentsdk.trajectory.ModelResponseStep
import com.google.studiobot.agentsdk.trajectory.Step
import com.google.studiobot.agentsdk.trajectory.TextBaseStep
import com.google.studiobot.agentsdk.trajectory.ToolCallStep

/** Estimates the tokens of texts and steps with [estimator]. */
internal class TokenEstimator(private val estimator: ModelSpecificTokenEstimator) {
  fun estimateTextTokens(text: String?): Long = estimator.estimate(text.orEmpty())

  /** The tokens [step] adds to a request; a response's calls count if [includeToolCalls]. */
  fun estimateMessageTokens(step: Step, includeToolCalls: Boolean): Long =
    when (step) {
      is ModelResponseStep ->
        estimateTextTokens(step.text) + estimateTextTokens(step.thought) +
          if (includeToolCalls) step.toolCalls.sumOf { estimateTextTokens(it.name + it.args) }
          else 0L
      is ToolCallStep -> estimateTextTokens(step.response.message)
      is TextBaseStep -> estimateTextTokens(step.text)
      else -> 0L
    }

  /** The start of [text] that fits in [maxTokens]. */
  fun truncateText(text: String, maxTokens: Long): String =
    text.take((maxTokens * estimator.charsPerToken).toLong().coerceIn(0L, text.length.toLong())
      .toInt())
}
