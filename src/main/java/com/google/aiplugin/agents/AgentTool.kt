package com.google.aiplugin.agents

import com.android.tools.idea.studiobot.Content
import kotlinx.coroutines.flow.Flow

/**
 * Another agent offered to an [LlmAgent] as a tool. [Args] is the serializable class the model's
 * call is decoded into; its @ToolArgument annotations describe the arguments to the model.
 */
interface AgentTool<Args : Any> {
  /** The name the model calls the agent by. */
  val name: String

  /** What the agent does, as the model is told. */
  val description: String

  /** Creates the handler that runs one call with [args]. */
  fun createHandler(args: Args): AgentToolHandler
}

/** Runs one call of an [AgentTool]. */
interface AgentToolHandler {
  /** Runs the agent; the text it streams is the call's result. */
  suspend fun run(invocationContext: InvocationContext): Flow<Content>
}
