/*
 * Holds a sub-agent's steps beside a parent trajectory: it starts with no completed steps and a
 * zero truncation timestamp, passes each step-change notification up to the parent, and refuses
 * rollback and clear.
 */
package com.google.studiobot.agentsdk.trajectory

import com.android.studio.ml.bot.StudioBotFlags
import kotlinx.datetime.Clock

internal class SubAgentTrajectory(
    id: String,
    internal val parentTrajectory: MutableTrajectory,
    snapshotter: ToolCallPayloadSnapshotter = ToolCallPayloadSnapshotter(emptyList()),
    clock: Clock = Clock.System,
    debugMode: Boolean = StudioBotFlags.getInstance().isTimelineInDebugMode,
) : TrajectoryImpl(
  id = id,
  snapshotter = snapshotter,
  clock = clock,
  truncationTimestamp = 0L,
  completedSteps = emptyList(),
  debugMode = debugMode,
) {
  override fun notifyStepChanged() {
    parentTrajectory.notifyStepChanged()
  }

  override suspend fun rollback(removeLastUserQuery: Boolean) {
    // error() throws IllegalStateException, so callers must not roll back or clear a sub-agent
    // trajectory directly.
    error("Sub-agent trajectory does not support rollback")
  }

  override fun clear() {
    error("Sub-agent trajectory does not support clear")
  }
}
