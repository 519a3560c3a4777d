package com.google.studiobot.agentsdk.harness

import com.google.studiobot.agentsdk.tools.InvocationContext
import com.google.studiobot.agentsdk.trajectory.MutableTrajectory
import com.google.studiobot.agentsdk.trajectory.UserQueryStep
import com.google.studiobot.agentsdk.trajectory.UserQueryStepImpl
import com.google.studiobot.datamodel.data.Blob

/**
 * Runs an agent on [trajectory] with [context]: adds user queries and lets [harness] run the
 * turns, with tool calls going to [toolCallProcessor].
 */
class AgentExecutor(
  private val trajectory: MutableTrajectory,
  private val context: InvocationContext,
  private val toolCallProcessor: ToolCallProcessor,
  private val trajectoryUpdater: TrajectoryUpdater? = null,
  private val harness: TrajectoryHarness = DefaultTrajectoryHarness(),
) {
  /** Adds the user query [text] with its [blobs] and [payloads] and runs the agent on it. */
  suspend fun submitUserQuery(
    text: String,
    blobs: List<Blob> = emptyList(),
    payloads: List<UserQueryStep.UserQueryPayload> = emptyList(),
  ) {
    trajectory.addStep(UserQueryStepImpl(trajectory.newStepId(), text, blobs, payloads))
    run()
  }

  /** Runs the agent on the trajectory as it is. */
  suspend fun run() {
    harness.run(trajectory, context, toolCallProcessor, trajectoryUpdater)
  }

  /** Runs a sub-agent on its task [text]. */
  suspend fun runSubAgent(text: String) {
    submitUserQuery(text)
  }
}
