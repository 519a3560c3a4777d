package com.google.studiobot.agentsdk.impl.tools

import com.google.studiobot.agentsdk.tools.ToolCallPayload
import com.google.studiobot.agentsdk.trajectory.ImmutableTrajectory
import com.google.studiobot.agentsdk.trajectory.Trajectory
import com.google.studiobot.agentsdk.trajectory.TrajectoryImpl
import kotlinx.serialization.Serializable

/** The payload of a running sub-agent call: its live [trajectory] and, once there, [result]. */
data class LiveSubAgentPayload<Args>(
  override val args: Args,
  val trajectory: Trajectory,
  val result: String? = null,
  val runningMessageText: String,
  val completedMessageText: String,
) : ToolCallPayload<Args> {
  override val runningDisplayText: String
    get() = runningMessageText

  override val completedDisplayText: String
    get() = completedMessageText

  /** This payload with the sub-agent's trajectory as it is now. */
  fun toImmutable(): ImmutableSubAgentPayload<Args> =
    ImmutableSubAgentPayload(
      args,
      (trajectory as? TrajectoryImpl)?.snapshot()
        ?: trajectory as? ImmutableTrajectory
        ?: ImmutableTrajectory(trajectory.id, trajectory.steps),
      result,
      runningMessageText,
      completedMessageText,
    )
}

/** The saved payload of a sub-agent call, with the sub-agent's [trajectory]. */
@Serializable
data class ImmutableSubAgentPayload<Args>(
  override val args: Args,
  val trajectory: ImmutableTrajectory,
  val result: String? = null,
  val runningMessageText: String,
  val completedMessageText: String,
) : ToolCallPayload<Args> {
  override val runningDisplayText: String
    get() = runningMessageText

  override val completedDisplayText: String
    get() = completedMessageText
}
