package com.google.studiobot.agentsdk.trajectory

import com.google.studiobot.agentsdk.impl.tools.LiveSubAgentPayload
import com.google.studiobot.agentsdk.tools.Tool
import com.google.studiobot.agentsdk.tools.ToolCallPayload

/**
 * Captures running tool calls as [ImmutableToolCallStep]s for the published trajectory. Payloads
 * stay the objects the handlers of the conversation's tools update, except that a sub-agent's
 * live trajectory is captured as it is now.
 */
class ToolCallPayloadSnapshotter(@Suppress("UNUSED_PARAMETER") tools: List<Tool<*>>) {
  /** [step] with running tool calls captured; other steps are returned as they are. */
  fun snapshot(step: Step): Step =
    if (step is MutableToolCallStep) snapshot(step, finalState = false) else step

  /** The immutable form of [step]; [finalState] tells whether the call is over. */
  fun snapshot(step: MutableToolCallStep, finalState: Boolean): ImmutableToolCallStep =
    ImmutableToolCallStep(
      id = step.id,
      toolName = step.toolName,
      args = step.args,
      response = step.response,
      status = step.status,
      humanReadableDescriptionCompleted = step.status.isFinalState,
      busy = !step.status.isFinalState,
      finalState = finalState,
      payload = step.payload?.let { snapshotPayload(it) },
      originalCallInfo = step.originalCallInfo,
      blockedDurationMs = step.blockedDurationMs,
    )

  private fun snapshotPayload(payload: ToolCallPayload<*>): ToolCallPayload<*> =
    (payload as? LiveSubAgentPayload<*>)?.toImmutable() ?: payload
}
