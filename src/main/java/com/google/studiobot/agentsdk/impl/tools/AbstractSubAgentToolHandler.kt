/*
 * Runs a sub-agent for a tool call and writes the result it hands off, or an error, into the
 * caller's step. runAgent needs an InvocationContext, builds a SubAgentConversation, attaches a
 * payload built from its trajectory, then submits queries in a loop. After each turn,
 * getSubAgentResponse looks at the last trajectory step for a tool response marked
 * SUB_AGENT_RESULT. A missing result sends a reminder query up to three times, while an error log
 * step ends the run with an INVALID step.
 */
package com.google.studiobot.agentsdk.impl.tools

import com.google.studiobot.agentsdk.agents.AgentConfiguration
import com.google.studiobot.agentsdk.conversations.SubAgentConversation
import com.google.studiobot.agentsdk.tools.InvocationContext
import com.google.studiobot.agentsdk.tools.ToolContext
import com.google.studiobot.agentsdk.tools.ToolHandler
import com.google.studiobot.agentsdk.trajectory.MutableToolCallStep
import com.google.studiobot.agentsdk.trajectory.StepStatus
import com.google.studiobot.agentsdk.trajectory.ToolCallStep
import com.google.studiobot.agentsdk.trajectory.Trajectory
import com.google.studiobot.agentsdk.trajectory.UserLogStepImpl
import com.google.studiobot.datamodel.tools.Response
import com.google.studiobot.datamodel.tools.ToolExecutionStatus

// Allow up to 3 "retries" for the sub-agent.
private const val MAX_SUB_AGENT_QUERY_COUNT = 3

/** Runs a sub agent from the provided agent configuration with the provided tool call context. */
public abstract class AbstractSubAgentToolHandler : ToolHandler {

  /**
   * Runs the given [agentConfig] in a [SubAgentConversation] and stores the LLM response message
   * in the provided [step].
   */
  public suspend fun runAgent(
    step: MutableToolCallStep,
    parentContext: ToolContext,
    agentConfig: AgentConfiguration,
    prompt: String,
    payloadConstructor: (Trajectory) -> LiveSubAgentPayload<*>,
  ) {
    // Only an InvocationContext can start a SubAgentConversation, so any other ToolContext fails
    // here before the step is touched.
    val invCtx =
      parentContext as? InvocationContext
        ?: throw RuntimeException("parentContext is expected to be InvocationContext")
    val conversation = SubAgentConversation(agentConfig, invCtx)

    // The payload is attached before the first query and is given the conversation's own
    // trajectory object.
    step.updatePayload(payloadConstructor(conversation.trajectory))
    var query = prompt
    var attempts = 0
    while (true) {
      try {
        conversation.submitUserQuery(query)
        val response = getSubAgentResponse(conversation)
        // No response means the last step is not a tool call whose response is marked
        // SUB_AGENT_RESULT.
        if (response == null) {
          // Handle error cases and retries the sub-agent if appropriate.
          val lastStep = conversation.trajectory.steps.lastOrNull()
          // An error recorded in a user log step ends the run without retrying, and that log text
          // becomes the tool's error.
          if (lastStep is UserLogStepImpl && lastStep.errorType != null) {
            step.setResponse(Response.error(lastStep.text, ToolExecutionStatus.ERROR_OCCURRED))
            step.status = StepStatus.INVALID
          } else if (attempts < MAX_SUB_AGENT_QUERY_COUNT) {
            // attempts counts reminders: values 0, 1 and 2 each allow one more query, so the
            // sub-agent gets at most four submissions before the error branch below.
            attempts++
            query =
              "Missing sub-agent response, make sure to use the hand_off to return a response to the parent agent."
            continue
          } else {
            step.setResponse(
              Response.error(
                "Sub-agent failed to return a response using the hand_off tool after " +
                  "$MAX_SUB_AGENT_QUERY_COUNT attempts.",
                ToolExecutionStatus.ERROR_OCCURRED,
              )
            )
            step.status = StepStatus.INVALID
          }
        } else {
          step.setResponse(response)
          step.status = StepStatus.DONE
        }
        // Every branch except the retry has set a response and a status by now.
        return
      } catch (e: Exception) {
        // An exception that follows a logged error is turned into an INVALID step instead of being
        // propagated; any other exception is rethrown and leaves the step's status unchanged.
        val lastStep = conversation.trajectory.steps.lastOrNull()
        if (lastStep is UserLogStepImpl && lastStep.errorType != null) {
          step.setResponse(Response.error(lastStep.text, ToolExecutionStatus.ERROR_OCCURRED))
          step.status = StepStatus.INVALID
          return
        } else {
          throw e
        }
      }
    }
  }

  /** Retrieves the Sub-Agent response that was handed off in the [conversation] trajectory. */
  private fun getSubAgentResponse(conversation: SubAgentConversation): Response? =
    (conversation.trajectory.steps.last() as? ToolCallStep)
      ?.response
      ?.takeIf { it.executionStatus == ToolExecutionStatus.SUB_AGENT_RESULT }
}
