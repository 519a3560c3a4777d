package com.google.aiplugin.agents.prompts

import com.android.tools.idea.studiobot.prompts.Prompt
import com.android.tools.idea.studiobot.prompts.buildPrompt
import com.google.studiobot.agentsdk.prompt.defaultPromptSections
import com.intellij.openapi.project.Project

/** The system prompts of the V1 agents of [project]. */
class SystemPrompt(private val project: Project) {
  /** The system prompt of the default agent: the default sections of every agent, in order. */
  fun defaultAgent(): Prompt =
    buildPrompt(project) {
      systemMessage { text(defaultPromptSections().values.joinToString("\n\n"), emptyList()) }
    }
}
