package com.google.studiobot.agentsdk.trajectory

import com.android.studio.ml.bot.StudioBotFlags
import kotlinx.datetime.Clock

/**
 * The trajectory of a top-level conversation, new or loaded with [steps] last changed at
 * [lastModificationTime].
 */
class DefaultTrajectory(
  id: String,
  snapshotter: ToolCallPayloadSnapshotter,
  clock: Clock = Clock.System,
  lastModificationTime: Long = clock.now().toEpochMilliseconds(),
  steps: List<Step> = emptyList(),
) :
  TrajectoryImpl(
    id = id,
    snapshotter = snapshotter,
    clock = clock,
    truncationTimestamp = lastModificationTime,
    completedSteps = steps,
    debugMode = StudioBotFlags.getInstance().isTimelineInDebugMode,
  )
