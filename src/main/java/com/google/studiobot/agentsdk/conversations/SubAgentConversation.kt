/*
 * Runs a sub-agent as a nested conversation that borrows its project, agent environment and event
 * dispatching from a parent invocation context, while keeping its own trajectory linked under the
 * parent's current trajectory. Building the object creates that trajectory, with a payload
 * snapshotter over every tool set, and wires it to the parent's dispatcher. submitUserQuery
 * initializes, emits a start event, builds a sub-agent context scoped to the trajectory, and runs
 * an AgentExecutor. A HarnessException becomes an error log step plus a completed hand_off tool
 * call carrying the message, other throwables are rethrown, and a finish event is dispatched in
 * the finally block.
 */
package com.google.studiobot.agentsdk.conversations

import com.google.studiobot.agentsdk.agents.AgentConfiguration
import com.google.studiobot.agentsdk.harness.AgentExecutor
import com.google.studiobot.agentsdk.impl.tools.HandOffTool
import com.google.studiobot.agentsdk.tools.InvocationContext
import com.google.studiobot.agentsdk.tools.InvocationContextImpl
import com.google.studiobot.agentsdk.tools.getAllToolSets
import com.google.studiobot.agentsdk.trajectory.MutableToolCallStepImpl
import com.google.studiobot.agentsdk.trajectory.MutableTrajectory
import com.google.studiobot.agentsdk.trajectory.Severity
import com.google.studiobot.agentsdk.trajectory.StepStatus
import com.google.studiobot.agentsdk.trajectory.SubAgentTrajectory
import com.google.studiobot.agentsdk.trajectory.ToolCallPayloadSnapshotter
import com.google.studiobot.agentsdk.trajectory.TrajectoryImpl
import com.google.studiobot.agentsdk.trajectory.UserLogStepImpl
import com.google.studiobot.datamodel.harness.HarnessException
import com.google.studiobot.datamodel.tools.Response
import com.google.studiobot.datamodel.tools.ToolExecutionStatus
import com.intellij.openapi.project.Project
import java.util.UUID
import kotlinx.datetime.Clock

/**
 * A specialized conversation implementation for running sub-agents.
 *
 * This class manages its own trajectory but takes the project, the agent environment and the event
 * dispatcher from the parent invocation context.
 */
class SubAgentConversation(
  agentConfiguration: AgentConfiguration,
  private val parentContext: InvocationContext,
  clock: Clock = (parentContext as? InvocationContextImpl)?.clock ?: Clock.System,
) :
  BaseConversationImpl(
    agentConfiguration,
    null,
    clock,
  ) {
  override fun isSubAgent(): Boolean = true

  override val project: Project
    get() = parentContext.project

  /**
   * Requires the parent context to be an InvocationContextImpl, since the cast throws otherwise.
   */
  override fun getAgentEnvironment(): AgentEnvironment =
    (parentContext as InvocationContextImpl).agentEnvironment

  /**
   * Built during construction, so the parent context must already have a current trajectory and an
   * agent environment at that point.
   */
  val trajectory: TrajectoryImpl = createTrajectory()

  override fun getTrajectory(): MutableTrajectory = trajectory

  private fun createTrajectory(): SubAgentTrajectory {
    val allTools = getAllToolSets(getAgentEnvironment().toolsProviders, project)
    val payloadSnapshotter = ToolCallPayloadSnapshotter(allTools)
    val ctx = parentContext as InvocationContextImpl
    // The non-null assertion makes construction fail if the parent has no active trajectory.
    val traj =
      SubAgentTrajectory(
        id = UUID.randomUUID().toString(),
        parentTrajectory = ctx.currentTrajectory!!,
        snapshotter = payloadSnapshotter,
        clock = clock,
      )
    // Sharing the parent's dispatcher lets this trajectory's events reach the same listeners as
    // the parent's.
    traj.eventDispatcher = ctx.eventDispatcher
    return traj
  }

  /**
   * Runs [text] through the sub-agent and dispatches start/finish events via the parent's event
   * dispatcher.
   */
  suspend fun submitUserQuery(text: String) {
    initialize()

    // Start/finish events are dispatched via the parent context so they can be tracked.
    dispatch(ConversationEvent.UserQueryStarted(trajectory.id, parentContext.trajectoryId))
    var error: Throwable? = null
    try {
      // The copy swaps in this trajectory, so steps taken by the executor land here rather than in
      // the parent trajectory.
      val subCtx = parentContext.makeSubAgentContext(trajectory.id) as InvocationContextImpl
      // Use the properly scoped trajectory as the active context trajectory
      val subAgentContext = subCtx.copy(currentTrajectory = trajectory)

      insertCurrentTime()

      val agentExecutor = AgentExecutor(trajectory, subAgentContext, toolCallProcessor)
      agentExecutor.runSubAgent(text)
    } catch (e: HarnessException) {
      error = e
      trajectory.addStep(
        UserLogStepImpl(
          id = trajectory.newStepId(),
          text = "CONVERSATION ENDED DUE TO INTERNAL ERROR: ${e.message}",
          severity = Severity.ERROR,
        ),
      )

      // The failure is recorded in the shape of a finished hand_off call with SUB_AGENT_RESULT
      // status, so it reads like an ordinary sub-agent result.
      val args = mapOf("result" to "INTERNAL ERROR: ${e.message}")
      val toolCall =
        MutableToolCallStepImpl(
          toolName = "hand_off",
          args = args,
          id = UUID.randomUUID().toString(),
          statusChangeCallback = { s, old, new ->
            dispatch(ConversationEvent.ToolCallStatusChanged(trajectory.id, s, old, new))
          },
        )
      toolCall.updatePayload(HandOffTool.createPayload(HandOffTool.Args(result = "INTERNAL ERROR: ${e.message}")))
      toolCall.response = Response.success(
        message = "INTERNAL ERROR: ${e.message}",
        executionStatus = ToolExecutionStatus.SUB_AGENT_RESULT,
      )
      toolCall.status = StepStatus.DONE

      trajectory.addStep(toolCall)
    } catch (e: Throwable) {
      // Any other throwable is remembered for the finish event and then propagates.
      error = e
      throw e
    } finally {
      dispatch(ConversationEvent.UserQueryFinished(trajectory.id, error))
    }
  }

  /**
   * Every event raised by this conversation is routed to the parent's dispatcher.
   */
  override fun dispatch(event: ConversationEvent) {
    parentContext.eventDispatcher(event)
  }
}
