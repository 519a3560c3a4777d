package com.google.studiobot.agentsdk.conversations

/** Identifies a pending user request: the tool call step [stepId] of trajectory [trajectoryId]. */
data class UserRequestKey(val trajectoryId: String, val stepId: String)
