package com.google.studiobot.agentsdk.conversations

import com.google.studiobot.agentsdk.tools.UserRequest
import com.google.studiobot.agentsdk.trajectory.Trajectory
import com.google.studiobot.agentsdk.trajectory.UserQueryStep

/** Snapshot of the current state of the conversation. */
data class ConversationState(
  val metadata: ConversationMetadata,
  val trajectory: Trajectory,
  val steerMessages: List<UserQueryStep> = emptyList(),
  val userRequests: Map<UserRequestKey, UserRequest<*>>,
)
