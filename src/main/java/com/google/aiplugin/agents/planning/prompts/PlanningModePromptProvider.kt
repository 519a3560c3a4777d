/*
 * Builds the planning agent's prompt. It takes the default agent's prompt and appends one system
 * message, which holds the planning-mode prompt and two artifact prompts that point to a folder
 * kept per session under the project's data path.
 */
package com.google.aiplugin.agents.planning.prompts

import com.android.tools.idea.studiobot.prompts.Prompt
import com.android.tools.idea.studiobot.prompts.appendPrompt
import com.google.aiplugin.agents.InvocationContext
import com.google.aiplugin.agents.prompts.DefaultPromptProvider
import com.google.aiplugin.agents.prompts.PromptProvider
import com.google.studiobot.agentsdk.conversations.planning.prompts.PLANNING_MODE_SYSTEM_PROMPT
import com.google.studiobot.agentsdk.conversations.planning.prompts.artifactsSystemPrompt
import com.google.studiobot.agentsdk.conversations.planning.prompts.planningModeArtifactsSystemPrompt
import com.intellij.openapi.project.ProjectUtil

/**
 * The prompt of the planning agent: the default agent's, then how planning mode works and where
 * its artifacts go (the session's `.artifacts` folder).
 */
object PlanningModePromptProvider : PromptProvider {
  override suspend fun prompt(context: InvocationContext): Prompt {
    // The sessionId keys the folder, so each session gets its own artifacts; session "abc" gets
    // ".artifacts/abc".
    val artifactDir =
      ProjectUtil.getProjectDataPath(context.project, ".artifacts/${context.sessionId}")
    // The three sections are joined with blank lines into one text, so they go out as a single
    // system message rather than three.
    val planning =
      listOf(
          PLANNING_MODE_SYSTEM_PROMPT,
          artifactsSystemPrompt(artifactDir),
          planningModeArtifactsSystemPrompt(artifactDir),
        )
        .joinToString("\n\n")
    return context.project.appendPrompt(DefaultPromptProvider().prompt(context)) {
      systemMessage { text(planning, emptyList()) }
    }
  }
}
