package com.google.studiobot.agentsdk.models

import com.google.studiobot.datamodel.agents.RunConfig
import com.google.studiobot.datamodel.agents.shouldRetryGenerateContent
import com.google.studiobot.datamodel.models.GenerationConfig
import com.google.studiobot.datamodel.models.ModelApi
import com.google.studiobot.datamodel.models.ModelRequest
import com.google.studiobot.datamodel.models.UserChatMessage
import kotlinx.coroutines.flow.fold

/**
 * Asks [model] one-off questions outside of any trajectory, with the retries of [runConfig] and
 * the settings of [generationConfig].
 */
class SimpleModelHandler(
  private val model: ModelApi,
  private val runConfig: RunConfig,
  private val generationConfig: GenerationConfig,
) {
  /** The model's whole text answer to [query], with [systemPrompt] if given; no tools offered. */
  suspend fun queryModel(query: String, systemPrompt: String? = null): String {
    val request =
      ModelRequest(
        systemPrompt = systemPrompt.orEmpty(),
        tools = emptyList(),
        messages = listOf(UserChatMessage(query)),
        generationConfig = generationConfig,
      )
    var attempt = 0L
    while (true) {
      try {
        return model
          .streamGenerateContent(request)
          .fold(StringBuilder()) { text, delta -> text.append(delta.text) }
          .toString()
          .trim()
      } catch (e: Exception) {
        // A failed call is asked again from the start, so no partial answer is kept.
        if (!shouldRetryGenerateContent(runConfig, e, attempt++) {}) throw e
      }
    }
  }
}
