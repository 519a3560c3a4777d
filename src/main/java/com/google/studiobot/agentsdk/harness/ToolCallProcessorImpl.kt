/*
 * Runs the tool calls an agent requests. It looks up the tool by name, builds a handler from the
 * step's raw arguments, follows any redirect to another tool name, runs the handler, and records
 * the status and response on the step. handleToolCall always finalizes the step in the trajectory
 * and dispatches a finished event from its finally block, even after an early return or an
 * exception. handleToolCallAsync creates and adds the step, then launches handleToolCall,
 * optionally with a timeout monitor. The companion builds the tool list from an agent
 * configuration and can run one tool directly on a lone step.
 */
package com.google.studiobot.agentsdk.harness

import com.android.studio.ml.bot.StudioBotFlags
import com.google.aiplugin.mcp.McpHost
import com.google.studiobot.agentsdk.agents.AgentConfiguration
import com.google.studiobot.agentsdk.agents.resolveTools
import com.google.studiobot.agentsdk.conversations.ConversationEvent
import com.google.studiobot.agentsdk.impl.tools.HandOffTool
import com.google.studiobot.agentsdk.impl.tools.McpToolWrapper
import com.google.studiobot.agentsdk.impl.tools.SubAgentTool
import com.google.studiobot.agentsdk.tools.InvocationContextImpl
import com.google.studiobot.agentsdk.tools.RedirectToolHandler
import com.google.studiobot.agentsdk.tools.Tool
import com.google.studiobot.agentsdk.tools.ToolContext
import com.google.studiobot.agentsdk.tools.ToolHandler
import com.google.studiobot.agentsdk.tools.ToolSet
import com.google.studiobot.agentsdk.tools.ToolsProvider
import com.google.studiobot.agentsdk.tools.getToolSet
import com.google.studiobot.agentsdk.trajectory.MutableToolCallStep
import com.google.studiobot.agentsdk.trajectory.MutableToolCallStepImpl
import com.google.studiobot.agentsdk.trajectory.MutableTrajectory
import com.google.studiobot.agentsdk.trajectory.OriginalCallInfo
import com.google.studiobot.agentsdk.trajectory.StepStatus
import com.google.studiobot.agentsdk.trajectory.ToolCallStep
import com.google.studiobot.agentsdk.trajectory.Trajectory
import com.google.studiobot.datamodel.harness.HarnessException
import com.google.studiobot.datamodel.tools.Response
import com.google.studiobot.datamodel.tools.ToolExecutionStatus
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project

import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicReference

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.datetime.Clock
import kotlinx.datetime.Instant

/**
 * A [ToolCallProcessor] that takes a set of [Tool] objects.
 *
 * The processor handles the raw invocation of tool handlers, state management of the
 * [MutableToolCallStep] (running/finished/error), and graceful exception handling.
 */
class ToolCallProcessorImpl(
  internal val toolList: Collection<Tool<*>>,
  private val eventDispatcher: (ConversationEvent) -> Unit = {},
  private val clock: Clock = Clock.System,
) : ToolCallProcessor {

  // Sends ToolCallStarted, then records any lookup or argument failure on the step as INVALID with
  // MALFORMATTED_TOOL_CALL instead of throwing. The missing-rawArgs HarnessException,
  // cancellations and handler HarnessExceptions still propagate, after the finally block runs.
  override suspend fun handleToolCall(
    trajectory: MutableTrajectory,
    step: MutableToolCallStep,
    context: ToolContext
  ) {
    eventDispatcher(ConversationEvent.ToolCallStarted(trajectory.id, step))
    val toolCallStart = clock.now().toEpochMilliseconds()
    // Reassigned after redirection, so the finally block finalizes and reports the remapped step
    // rather than the one passed in.
    var curStep = step
    try {

      // Tools are matched by exact name, and the first match in list order wins when names repeat.
      val tool = toolList.firstOrNull { it.name == step.toolName }
      if (tool == null) {
        curStep.status = StepStatus.INVALID
        curStep.response =
          Response.error(
            "Tool ${step.toolName} not found",
            ToolExecutionStatus.MALFORMATTED_TOOL_CALL,
          )
        // Returning here still runs the finally block, so an unknown tool gets a ToolCallFinished
        // event too.
        return
      }
      // Only an InvocationContextImpl gets a per-call context from withNewScope; any other context
      // is used as given.
      val curContext = (context as? InvocationContextImpl)?.withNewScope() ?: context
      // A null handler means getHandler has already marked the step INVALID with an error
      // response.
      val toolDelegate = getHandler(tool, curContext, curStep) ?: return
      curStep = resolveToolRedirection(toolDelegate, step, trajectory, eventDispatcher)
      runHandler(tool.name, trajectory, curStep, toolDelegate)
    } finally {
      // Elapsed milliseconds from just after ToolCallStarted, covering lookup, handler creation
      // and the run.
      val duration = clock.now().toEpochMilliseconds() - toolCallStart
      val blockedDuration = curStep.blockedDurationMs
      val finalStep = trajectory.finalizeToolCallInTrajectory(curStep)
      eventDispatcher(
        ConversationEvent.ToolCallFinished(
          trajectory.id,
          step = finalStep,
          durationMs = duration,
          blockedDurationMs = blockedDuration,
        )
      )
    }
  }

  override fun handleToolCallAsync(
    scope: CoroutineScope,
    trajectory: MutableTrajectory,
    toolName: String,
    id: String,
    argsMap: Map<String, Any?>,
    context: ToolContext,
  ): Job {
    // Holds the time of the last status change and that status, starting at now with INVALID. The
    // step's callback writes it, and toolTimeoutMonitor is given the same reference.
    val stateRef = AtomicReference<Pair<Instant, StepStatus>>(clock.now() to StepStatus.INVALID)

    // Called by the step on trajectory changes. It stamps the new status with the current time,
    // then notifies the trajectory.
    val callback: (StepStatus) -> Unit = { stepStatus ->
      stateRef.set(clock.now() to stepStatus)
      trajectory.notifyStepChanged()
    }

    val statusChangeCallback: (ToolCallStep, StepStatus, StepStatus) -> Unit = { s, old, new ->
      eventDispatcher(ConversationEvent.ToolCallStatusChanged(trajectory.id, s, old, new))
    }

    val step =
      MutableToolCallStepImpl(
        toolName,
        argsMap,
        id = id,
        onTrajectoryChangeCallback = callback,
        statusChangeCallback = statusChangeCallback,
      )
    // The step is added before the coroutine is launched, so it is already in the trajectory when
    // the handler starts.
    trajectory.addStep(step)
    val job =
      scope.launch {
        handleToolCall(trajectory, step, context)
      }

    if (StudioBotFlags.getInstance().isToolTimeoutMonitorEnabled) {
      // A fixed 5-minute limit is passed to the monitor; there is no parameter to change it.
      val timeoutMinutes = 5
      val monitor =
        scope.launch {
          toolTimeoutMonitor(stateRef, clock, timeoutMinutes, step, job)
        }
      // The monitor is cancelled however the call job ends: normally, by failure or by
      // cancellation.
      job.invokeOnCompletion { monitor.cancel() }
    }

    return job
  }

  // Remaps only when the handler is a RedirectToolHandler and the step is a
  // MutableToolCallStepImpl. The copy carries the redirect name and args plus the original name
  // and args, and it replaces the step in the trajectory. In every other case the same step is
  // returned.
  private fun resolveToolRedirection(
    toolDelegate: ToolHandler,
    step: MutableToolCallStep,
    trajectory: MutableTrajectory,
    eventDispatcher: (ConversationEvent) -> Unit,
  ): MutableToolCallStep {
    var curStep = step
    if (toolDelegate is RedirectToolHandler && step is MutableToolCallStepImpl) {
      val originalCallInfo = OriginalCallInfo(step.toolName, step.args)
      val remappedStep =
        step.copy(
          toolDelegate.redirectToolName,
          toolDelegate.redirectedArgs,
          originalCallInfo = originalCallInfo,
        )
      trajectory.replaceStep(step, remappedStep)
      curStep = remappedStep
      eventDispatcher(ConversationEvent.ToolCallRemapped(trajectory.id, remappedStep))
    }
    return curStep
  }

  private fun getHandler(
    tool: Tool<*>,
    context: ToolContext,
    step: MutableToolCallStep,
  ): ToolHandler? {
    // A step without rawArgs is a harness error rather than a malformed call, so it throws instead
    // of returning null.
    val rawArgs =
      step.rawArgs ?: throw HarnessException("step ${step.id} does not have rawArgs")
    val toolDelegate =
      try {
        tool.createToolHandler(context, rawArgs)
      } catch (e: CancellationException) {
        handleCancellation(step, e)
        throw e
      } catch (e: Throwable) {
        step.status = StepStatus.INVALID
        step.response =
          Response.error(
            "Invalid argument for tool ${step.toolName}: ${e.message}",
            ToolExecutionStatus.MALFORMATTED_TOOL_CALL,
          )
        return null
      }
    return toolDelegate
  }

  private suspend fun runHandler(
    toolName: String,
    trajectory: Trajectory,
    step: MutableToolCallStep,
    toolDelegate: ToolHandler
  ) {
    // RUNNING is set before the handler runs; the step ends DONE or INVALID unless cancellation or
    // a HarnessException escapes.
    step.status = StepStatus.RUNNING
    try {
      toolDelegate.run(step, trajectory)
      // UNDEFINED_STATUS here means the handler finished without setting a response. The step gets
      // an error response and the exception is thrown; the HarnessException clause below rethrows
      // it.
      if (step.response.executionStatus == ToolExecutionStatus.UNDEFINED_STATUS) {
        step.status = StepStatus.INVALID
        step.response =
          Response.error(
            "Tool $toolName returned without a response",
            ToolExecutionStatus.UNDEFINED_STATUS,
          )
        throw HarnessException("Tool $toolName returned without a response")
      } else {
        step.status = StepStatus.DONE
      }
    } catch (e: CancellationException) {
      handleCancellation(step, e)
      throw e
    } catch (e: HarnessException) {
      throw e
    } catch (e: Throwable) {
      Logger.getInstance(ToolCallProcessorImpl::class.java)
        .warn("Error executing tool ${step.toolName}", e)
      step.response =
        Response.error(
          "Tool $toolName threw exception '${e.javaClass.name}': ${e.message}",
          ToolExecutionStatus.ERROR_OCCURRED,
        )
      step.status = StepStatus.INVALID
    }
  }

  companion object {
    fun createFrom(
      agentConfiguration: AgentConfiguration,
      isSubAgent: Boolean,
      project: Project,
      toolsProviders: List<ToolsProvider>,
      eventDispatcher: (ConversationEvent) -> Unit = {},
      clock: Clock = Clock.System,
    ): ToolCallProcessorImpl {
      // List order matters because handleToolCall picks the first tool with a matching name.
      // Tool-set tools come first, then sub-agent tools, HandOffTool for sub-agents, and finally
      // MCP tools. Tool-set ids that getToolSet cannot resolve are dropped.
      val toolList = buildList {
        addAll(
          resolveTools(agentConfiguration)
            .mapNotNull { toolSetId -> getToolSet(toolsProviders, project, toolSetId) }
            .flatMap { toolSet: ToolSet -> toolSet.getTools(project) }
        )
        addAll(agentConfiguration.subAgents.map { subAgent -> SubAgentTool.create(subAgent) })
        if (isSubAgent) {
          add(HandOffTool())
        }
        if (
          agentConfiguration.includeMcpTools &&
            StudioBotFlags.getInstance().isMcpHostEnabled
        ) {
          val toolMap = McpHost.getInstance(project).getTools()
          addAll(toolMap.entries.map { (tool, client) -> McpToolWrapper(client, tool) })
        }
      }

      return ToolCallProcessorImpl(toolList, eventDispatcher, clock)
    }

    /**
     * Directly invokes [tool] on [step] and [args] and performs the given [step]. This is a
     * convenience for the case when no other steps are involved in the trajectory.
     */
    suspend fun <T> callTool(
      tool: Tool<T>,
      step: MutableToolCallStep,
      args: T,
      context: ToolContext,
      eventDispatcher: (ConversationEvent) -> Unit = {},
    ) {
      // Builds the handler from typed args, not rawArgs, and skips lookup, redirection,
      // finalization and the started and finished events. The processor exists only to reuse
      // runHandler's status and error handling.
      val toolDelegate = tool.createHandler(context, args)
      val trajectory = step.callToolTrajectory()
      val processor = ToolCallProcessorImpl(listOf(tool), eventDispatcher)
      processor.runHandler(tool.name, trajectory, step, toolDelegate)
    }
  }
}
