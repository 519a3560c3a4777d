/*
 * Turns a sub-agent AgentConfiguration into a tool that its parent agent can call with a task
 * prompt. The tool is built only through create, and building it fails if the configuration has no
 * agentToolInfo. That info supplies the tool's name and description. A call runs the sub-agent
 * through runAgent, puts a LiveSubAgentPayload wrapping the sub-agent's trajectory on the step,
 * and finally copies the step's response message into that payload as the result.
 */
package com.google.studiobot.agentsdk.impl.tools

import com.google.studiobot.agentsdk.agents.AgentConfiguration
import com.google.studiobot.agentsdk.tools.Tool
import com.google.studiobot.agentsdk.tools.ToolArgument
import com.google.studiobot.agentsdk.tools.ToolContext
import com.google.studiobot.agentsdk.tools.ToolDescriptionText
import com.google.studiobot.agentsdk.tools.ToolHandler
import com.google.studiobot.agentsdk.trajectory.MutableToolCallStep
import com.google.studiobot.agentsdk.trajectory.Trajectory
import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable

/**
 * Offers the sub-agent [configuration] to its parent as a tool, named and described by the
 * configuration's agent tool info; a call runs the sub-agent on the given task.
 */
class SubAgentTool private constructor(private val configuration: AgentConfiguration) :
  Tool<SubAgentTool.Args> {
  /** The arguments of a sub-agent call. */
  @Serializable
  data class Args(
    @ToolArgument("The task for the agent, with everything it needs to know to do it.")
    val prompt: String
  )

  /**
   * Read when the tool is constructed, so create throws an IllegalStateException for a
   * configuration without this info.
   */
  private val info =
    configuration.agentToolInfo ?: error("A sub-agent needs an AgentToolInfo to be called")

  /**
   * Unlike serializationId, the name differs from one sub-agent to another.
   */
  override val name: String = info.name

  /**
   * Every sub-agent tool has this same id.
   */
  override val serializationId: String = "sub_agent"

  /**
   * Serializes ImmutableSubAgentPayload, not the LiveSubAgentPayload the handler puts on the step;
   * LiveSubAgentPayload.toImmutable converts one into the other.
   */
  override val payloadSerializer: KSerializer<ImmutableSubAgentPayload<Args>>
    get() = ImmutableSubAgentPayload.serializer(Args.serializer())

  /**
   * Built once, at construction; a missing longDescription becomes an empty string.
   */
  override val toolDescription: ToolDescriptionText =
    ToolDescriptionText(
      summary = info.shortDescription,
      description = info.longDescription.orEmpty(),
      result = info.resultDescription,
    )

  override fun createHandler(context: ToolContext, args: Args): ToolHandler =
    object : AbstractSubAgentToolHandler() {
      override suspend fun run(step: MutableToolCallStep, trajectory: Trajectory) {
        // Holds the payload built by the lambda so it can be updated after runAgent returns; it
        // stays null if the lambda is never called.
        var payload: LiveSubAgentPayload<Args>? = null
        // The lambda gets the sub-agent's trajectory; the running text and the completed text are
        // both the short description.
        runAgent(step, context, configuration, args.prompt) { subTrajectory ->
          LiveSubAgentPayload(
              args,
              subTrajectory,
              runningMessageText = info.shortDescription,
              completedMessageText = info.shortDescription,
            )
            .also { payload = it }
        }
        // Uses the step's response as it stands after the run; if no payload was built, nothing is
        // updated.
        payload?.let { step.updatePayload(it.copy(result = step.response.message)) }
      }
    }

  /**
   * create is the only way to build the tool, because the constructor is private.
   */
  companion object {
    /** The tool that runs [configuration]. */
    fun create(configuration: AgentConfiguration): SubAgentTool = SubAgentTool(configuration)
  }
}
