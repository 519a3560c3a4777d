package com.google.aiplugin.agents

import com.android.tools.idea.studiobot.Content
import com.android.tools.idea.studiobot.prompts.buildPrompt
import com.google.aiplugin.agents.tools.ToolArgument
import kotlinx.coroutines.flow.Flow
import kotlinx.serialization.Serializable

/** Offers [llmAgent] as a tool [name]: a call runs it on the request the model writes. */
class LlmAgentTool(
  override val name: String,
  override val description: String,
  private val llmAgent: LlmAgent,
) : AgentTool<LlmAgentTool.Args> {
  /** The arguments of a call. */
  @Serializable
  data class Args(
    @ToolArgument(description = "The task for the agent, with all the details it needs")
    val request: String
  )

  override fun createHandler(args: Args): AgentToolHandler =
    object : AgentToolHandler {
      override suspend fun run(invocationContext: InvocationContext): Flow<Content> =
        llmAgent.run(
          invocationContext,
          buildPrompt(invocationContext.project) {
            userMessage { text(args.request, emptyList()) }
          },
        )
    }
}
