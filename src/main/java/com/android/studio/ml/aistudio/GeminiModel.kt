package com.android.studio.ml.aistudio

import com.android.studio.ml.Status
import com.android.studio.ml.StatusRuntimeException
import com.android.tools.idea.studiobot.Content
import com.android.tools.idea.studiobot.GenerationConfig
import com.android.tools.idea.studiobot.prompts.Prompt
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

/**
 * A Gemini API model called with the key from [apiKeyProvider]. The Gemini API is a remote
 * service; in this build it is a stand-in that answers as a model that cannot generate images.
 */
class GeminiModel(val model: GeminiModels, private val apiKeyProvider: () -> String?) {
  /** The model's answer to [prompt]: without a key, an UNAUTHENTICATED error. */
  fun generateContent(prompt: Prompt, config: GenerationConfig): Flow<Content> = flow {
    if (apiKeyProvider() == null) {
      throw StatusRuntimeException(Status.UNAUTHENTICATED, "No Gemini API key is set.")
    }
    emit(Content.TextContent("The model ${model.id} cannot generate images here."))
  }
}
