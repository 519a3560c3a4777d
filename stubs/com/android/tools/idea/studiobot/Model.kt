// Host stand-in: the IDE's assistant Model, the model an agent talks to.
package com.android.tools.idea.studiobot

import com.android.tools.idea.studiobot.prompts.Prompt
import kotlinx.coroutines.flow.Flow

/** A model an agent's prompts go to. */
interface Model {
  /** Streams the model's answer to [prompt]. */
  fun generateContent(prompt: Prompt, config: GenerationConfig = GenerationConfig()): Flow<Content>

  /** What the model is. */
  fun config(): ModelConfig = ModelConfig(javaClass.simpleName, null, javaClass.name)
}
