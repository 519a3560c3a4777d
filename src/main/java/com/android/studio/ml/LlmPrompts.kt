/*
 * Turns another IDE feature's LlmPrompt into the assistant's Prompt by replaying its messages, in
 * order, into a PromptBuilderImpl and building it.
 */
package com.android.studio.ml

import com.android.tools.idea.gemini.LlmPrompt
import com.android.tools.idea.studiobot.prompts.Prompt
import com.android.tools.idea.studiobot.prompts.impl.PromptBuilderImpl
import com.intellij.openapi.project.Project

/** This prompt of another IDE feature as the assistant's [Prompt], message by message. */
fun LlmPrompt.toAiPluginPrompt(project: Project): Prompt =
  PromptBuilderImpl(project)
    .apply {
      for (message in messages) {
        // Each chunk becomes a text with the files it used, and the role picks which builder call
        // gets the block.
        val chunks: PromptBuilderImpl.MessageBuilder.() -> Unit = {
          message.chunks.forEach { text(it.text, it.filesUsed) }
        }
        when (message.role) {
          LlmPrompt.Role.SYSTEM -> systemMessage(chunks)
          LlmPrompt.Role.USER -> userMessage(chunks)
          LlmPrompt.Role.MODEL -> modelMessage(chunks)
        }
      }
    }
    .build()
