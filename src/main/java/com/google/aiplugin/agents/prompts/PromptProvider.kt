package com.google.aiplugin.agents.prompts

import com.android.tools.idea.studiobot.prompts.Prompt
import com.google.aiplugin.agents.InvocationContext

/** Builds the prompt an agent starts from: its instructions and the context it works with. */
fun interface PromptProvider {
  /** The prompt of a run with [context]. */
  suspend fun prompt(context: InvocationContext): Prompt
}
