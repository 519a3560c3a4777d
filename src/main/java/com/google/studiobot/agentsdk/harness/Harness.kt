package com.google.studiobot.agentsdk.harness

import com.google.studiobot.agentsdk.tools.InvocationContext
import com.google.studiobot.agentsdk.tools.ToolContext
import com.google.studiobot.agentsdk.trajectory.MutableToolCallStep
import com.google.studiobot.agentsdk.trajectory.MutableTrajectory
import com.google.studiobot.agentsdk.trajectory.Step
import com.google.studiobot.agentsdk.trajectory.StepStatus
import com.google.studiobot.datamodel.tools.Response
import com.google.studiobot.datamodel.tools.ToolExecutionStatus
import java.util.concurrent.atomic.AtomicReference
import kotlin.time.Duration.Companion.minutes
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.datetime.Clock
import kotlinx.datetime.Instant

/** Runs an agent on a trajectory: model turns and their tool calls, until the agent is done. */
interface TrajectoryHarness {
  /**
   * Runs turns on [trajectory] until the model stops calling tools, a limit is reached or the
   * agent is stopped. Tool calls go to [toolCallProcessor]; after each turn [trajectoryUpdater]
   * may add steps, which lead to another turn.
   */
  suspend fun run(
    trajectory: MutableTrajectory,
    context: InvocationContext,
    toolCallProcessor: ToolCallProcessor,
    trajectoryUpdater: TrajectoryUpdater?,
  )
}

/** Runs the tool calls of an agent. */
interface ToolCallProcessor {
  /** Runs the call [step], which is in [trajectory], and finalizes it there. */
  suspend fun handleToolCall(trajectory: MutableTrajectory, step: MutableToolCallStep, context: ToolContext)

  /**
   * Adds a call of [toolName] with [argsMap] (model call id [id]) to [trajectory] and runs it in
   * [scope]; returns the job of the call.
   */
  fun handleToolCallAsync(
    scope: CoroutineScope,
    trajectory: MutableTrajectory,
    toolName: String,
    id: String,
    argsMap: Map<String, Any?>,
    context: ToolContext,
  ): Job
}

/** Adds steps to a trajectory between turns, such as messages the user sent meanwhile. */
fun interface TrajectoryUpdater {
  /** The steps to add after a turn, with ids from [newStepId]; empty if there are none. */
  suspend fun getPostIterationSteps(newStepId: () -> String): List<Step>
}

/** The run was aborted because the model calls failed more often than the run allows. */
class MaxRetriesExceededException(message: String) : RuntimeException(message)

/**
 * Watches a running tool call: when its status (stamped in [state] at each change) stays
 * RUNNING for [timeoutMinutes], the call is answered with an error and its [job] cancelled.
 * Waiting for the user does not count.
 */
internal suspend fun toolTimeoutMonitor(
  state: AtomicReference<Pair<Instant, StepStatus>>,
  clock: Clock,
  timeoutMinutes: Int,
  step: MutableToolCallStep,
  job: Job,
) {
  val timeout = timeoutMinutes.minutes
  while (job.isActive) {
    delay(1.seconds)
    val (since, status) = state.get()
    if (status == StepStatus.RUNNING && clock.now() - since >= timeout) {
      step.response =
        Response.error(
          "Tool ${step.toolName} did not finish within $timeoutMinutes minutes and was stopped",
          ToolExecutionStatus.TOOL_EXECUTION_INTERRUPTED,
        )
      job.cancel()
      return
    }
  }
}

/**
 * Marks [step] INTERRUPTED after its call was cancelled; a response already set (the timeout
 * monitor's, say) is kept.
 */
internal fun handleCancellation(step: MutableToolCallStep, e: Throwable) {
  if (step.response.executionStatus == ToolExecutionStatus.UNDEFINED_STATUS) {
    step.response =
      Response.error(
        "Tool ${step.toolName} was interrupted${e.message?.let { ": $it" } ?: ""}",
        ToolExecutionStatus.TOOL_EXECUTION_INTERRUPTED,
      )
  }
  step.status = StepStatus.INTERRUPTED
}
