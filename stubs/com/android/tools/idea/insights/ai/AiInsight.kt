// Host stand-in: the App Quality Insights AiInsight, the model's explanation of a crash.
package com.android.tools.idea.insights.ai

import com.android.tools.idea.insights.ai.codecontext.CodeContextData
import com.android.tools.idea.insights.model.event.Event

/** The explanation [rawInsight] of the crash [event]. */
data class AiInsight(
  val rawInsight: String,
  val event: Event,
  val hasError: Boolean,
  val insightSource: InsightSource,
  val sourceLink: String?,
  val codeContextData: CodeContextData,
  val aiModelInfo: AiModelInfo,
)
