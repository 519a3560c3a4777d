package com.google.aiplugin.agents.planning.agent

import com.google.aiplugin.agents.InvocationContext
import com.google.aiplugin.agents.planning.PlanningModeManager
import com.google.aiplugin.agents.planning.agent.PlanningModeAgent.Companion.toPromptString
import com.google.studiobot.controller.planning.PlanningModeV2Manager
import com.intellij.openapi.components.service

/** What the planning agent is told for its next model request only. */
internal object EphemeralMessages {
  /**
   * The messages for the session of [context]: the user's comments on the implementation plan,
   * which are taken so they go once, and the approval of the plan once given.
   */
  fun getEphemeralMessages(context: InvocationContext): List<String> = buildList {
    val project = context.project
    project.service<PlanningModeV2Manager>().consumePendingComments(context.sessionId)?.let {
      (plan, comments) ->
      add(comments.toPromptString(plan?.path ?: "the implementation plan"))
    }
    if (PlanningModeManager.getInstance(project).isPlanApproved(context.sessionId).value) {
      add("The user approved the implementation plan: carry it out.")
    }
  }
}

/** [messages] as the text of one message, separated by blank lines. */
internal fun formatAsPrompt(messages: List<String>): String = messages.joinToString("\n\n")
