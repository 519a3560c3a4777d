package com.google.studiobot.agentsdk.impl.tools

import com.google.studiobot.agentsdk.tools.InvocationContext
import com.google.studiobot.agentsdk.tools.Tool
import com.google.studiobot.agentsdk.tools.ToolArgument
import com.google.studiobot.agentsdk.tools.ToolCallPayload
import com.google.studiobot.agentsdk.tools.ToolContext
import com.google.studiobot.agentsdk.tools.ToolDescription
import com.google.studiobot.agentsdk.tools.ToolHandler
import com.google.studiobot.agentsdk.tools.ToolResult
import com.google.studiobot.agentsdk.trajectory.MutableToolCallStep
import com.google.studiobot.agentsdk.trajectory.StepStatus
import com.google.studiobot.agentsdk.trajectory.Trajectory
import com.google.studiobot.datamodel.tools.Response
import com.google.studiobot.datamodel.tools.ToolExecutionStatus
import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable

/** The tool a sub-agent ends with: it hands its result to the agent that called it. */
@ToolDescription(
  summary = "Returns the result of your task to the agent that asked for it and ends your work.",
  instructions =
    "Call this exactly once, as your last action, with the complete result of the task. " +
      "The calling agent sees only what you pass here.",
)
@ToolResult("Nothing: the sub-agent ends.")
class HandOffTool : Tool<HandOffTool.Args> {
  /** The arguments of hand_off. */
  @Serializable
  data class Args(@ToolArgument("The complete result of the task.") val result: String)

  /** The payload of a hand_off call: the [args] with the result. */
  @Serializable
  data class Payload(override val args: Args) : ToolCallPayload<Args> {
    override val runningDisplayText: String
      get() = "Returning the result"
  }

  override val name: String = NAME

  override val serializationId: String = NAME

  override val payloadSerializer: KSerializer<Payload>
    get() = Payload.serializer()

  override fun createHandler(context: ToolContext, args: Args): ToolHandler =
    object : ToolHandler {
      override suspend fun run(step: MutableToolCallStep, trajectory: Trajectory) {
        step.updatePayload(createPayload(args))
        step.setResponse(Response.success(args.result, ToolExecutionStatus.SUB_AGENT_RESULT))
        step.status = StepStatus.DONE
        // The sub-agent's turn loop ends once its context is stopped.
        (context as? InvocationContext)?.stopAgent()
      }
    }

  companion object {
    /** The name the model calls the tool by. */
    const val NAME = "hand_off"

    /** The payload of a hand_off call with [args]. */
    fun createPayload(args: Args): ToolCallPayload<Args> = Payload(args)
  }
}
