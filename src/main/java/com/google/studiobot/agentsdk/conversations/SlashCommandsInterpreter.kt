package com.google.studiobot.agentsdk.conversations

import com.google.studiobot.agentsdk.harness.ToolCallProcessorImpl
import com.google.studiobot.agentsdk.tools.InvocationContext
import com.google.studiobot.agentsdk.trajectory.MutableTrajectory

/** Runs the queries that are slash commands instead of sending them to the model. */
internal object SlashCommandsInterpreter {
  /**
   * Runs [query] if it names a known slash command and returns true; returns false for any other
   * query, which then goes to the model.
   */
  suspend fun handle(
    query: String,
    trajectory: MutableTrajectory,
    context: InvocationContext,
    toolCallProcessor: ToolCallProcessorImpl,
    environment: AgentEnvironment,
  ): Boolean {
    val command = SlashCommandProvider.findCommand(query) ?: return false
    val arguments = query.trim().split(Regex("\\s+")).drop(1)
    context.eventDispatcher(ConversationEvent.SlashCommandStarted(trajectory.id))
    try {
      context.eventDispatcher(ConversationEvent.SlashCommandInvoked(trajectory.id, command))
      val commandEnvironment =
        Environment(context.project, trajectory, toolCallProcessor.toolList.toList())
      command.perform(commandEnvironment, query, arguments)
    } finally {
      context.eventDispatcher(ConversationEvent.SlashCommandFinished(trajectory.id))
    }
    return true
  }
}
