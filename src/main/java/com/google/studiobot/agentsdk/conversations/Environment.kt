package com.google.studiobot.agentsdk.conversations

import com.google.studiobot.agentsdk.tools.Tool
import com.google.studiobot.agentsdk.trajectory.MutableTrajectory
import com.google.studiobot.agentsdk.trajectory.Severity
import com.google.studiobot.agentsdk.trajectory.UserLogStepImpl
import com.google.studiobot.agentsdk.trajectory.UserQueryStepImpl
import com.intellij.openapi.project.Project

/** What a [SlashCommand] runs in: the conversation's [trajectory] and the agent's [tools]. */
class Environment(
  val project: Project,
  val trajectory: MutableTrajectory,
  val tools: List<Tool<*>>,
) {
  /** Shows [query] as the user's and [answer] below it; both are saved if [persist]. */
  fun emitQuestionAndAnswer(
    query: String,
    answer: String,
    severity: Severity,
    persist: Boolean = true,
  ) {
    trajectory.addStep(UserQueryStepImpl(trajectory.newStepId(), query))
    trajectory.addStep(UserLogStepImpl(trajectory.newStepId(), answer, severity, persist))
  }

  /** Shows [answer] to the user. */
  fun emitAnswer(answer: String, severity: Severity) {
    trajectory.addStep(UserLogStepImpl(trajectory.newStepId(), answer, severity))
  }
}
