// Host stand-in: the App Quality Insights AiInsightContributor extension point.
package com.android.tools.idea.insights.ai

import com.android.tools.idea.insights.ai.codecontext.CodeContextResolver
import com.android.tools.idea.insights.model.connection.Connection
import com.android.tools.idea.insights.model.event.Event
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.Project

/** Explains crashes with a model. */
interface AiInsightContributor {
  fun canContribute(): Boolean

  fun isModelAvailable(): Boolean

  /** Offers the assistant to a user without it. */
  fun showOnboarding(project: Project)

  /** The explanation of [event], or null. */
  suspend fun fetchInsight(
    connection: Connection,
    event: Event,
    project: Project,
    codeContextResolver: CodeContextResolver,
  ): AiInsight?

  companion object {
    val EP_NAME: ExtensionPointName<AiInsightContributor> =
      ExtensionPointName.create("com.android.tools.idea.insights.ai.aiInsightContributor")
  }
}
