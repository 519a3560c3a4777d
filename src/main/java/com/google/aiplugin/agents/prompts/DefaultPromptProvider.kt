/*
 * Builds the agent prompt from the default system prompt's messages and functions, and throws
 * instead of returning it when it uses files as context while the project's context-sharing
 * setting is off.
 */
package com.google.aiplugin.agents.prompts

import com.android.tools.idea.studiobot.configuration.ContextSharingSettingsProvider
import com.android.tools.idea.studiobot.prompts.Prompt
import com.android.tools.idea.studiobot.prompts.adjustTokenEstimate
import com.android.tools.idea.studiobot.prompts.impl.PromptBuilderImpl
import com.google.aiplugin.agents.InvocationContext

/** A PromptProvider that builds its prompt from the default agent system prompt. */
class DefaultPromptProvider : PromptProvider {
  override suspend fun prompt(context: InvocationContext): Prompt {
    val systemPrompt = SystemPrompt(context.project)
    val existingPrompt = systemPrompt.defaultAgent()
    val promptBuilder = PromptBuilderImpl(context.project)
    // If the default agent prompt is null, nothing is copied and the token estimate is left
    // unadjusted.
    existingPrompt?.let {
      promptBuilder.addAll(it)
      promptBuilder.addAllFunctions(it.functions)
    }
    val prompt = promptBuilder.build()
    // A file counts as context if any chunk lists files used, or a context message holds a file
    // the user did not attach.
    if (
      prompt.messages.any { message ->
        message.chunks.any { chunk -> chunk.filesUsed.isNotEmpty() } ||
          message is Prompt.ContextMessage && message.files.any { !it.attachedByUser }
      }
    ) {
      check(ContextSharingSettingsProvider.isContextSharingAllowed(context.project)) {
        "User has not enabled context sharing. This setting must be checked before building a prompt that used any files as context."
      }
    }
    existingPrompt?.let { adjustTokenEstimate(prompt, it) }
    return prompt
  }
}
