// Host stand-in: the IDE's prompt helpers (buildPrompt, appendPrompt).
package com.android.tools.idea.studiobot.prompts

import com.android.tools.idea.studiobot.prompts.impl.PromptBuilderImpl
import com.intellij.openapi.project.Project

/** Builds a prompt for [project]. */
fun buildPrompt(project: Project, block: PromptBuilderImpl.() -> Unit): Prompt =
  PromptBuilderImpl(project).apply(block).build()

/** [prompt] followed by the messages and functions of [other]. */
fun appendPrompt(project: Project, prompt: Prompt, other: Prompt): Prompt =
  PromptBuilderImpl(project).apply {
    addAll(prompt)
    addAll(other)
    addAllFunctions(prompt.functions + other.functions)
  }.build()

/** [prompt] followed by the messages that [builder] adds. */
fun Project.appendPrompt(prompt: Prompt, builder: PromptBuilderImpl.() -> Unit): Prompt =
  appendPrompt(this, prompt, buildPrompt(this, builder))

/**
 * Gives [prompt], built from the messages of [original], at least [original]'s token estimate, so
 * the parts of [original] that were not copied still count.
 */
fun adjustTokenEstimate(prompt: Prompt, original: Prompt) {
  val built = prompt as? PromptBuilderImpl.BuiltPrompt ?: return
  built.adjustedTokenEstimate = maxOf(prompt.tokenEstimate, original.tokenEstimate)
}
