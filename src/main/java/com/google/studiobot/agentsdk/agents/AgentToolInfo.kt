package com.google.studiobot.agentsdk.agents

import kotlinx.serialization.Serializable

/**
 * How a sub-agent is offered to its parent as a tool: the tool [name], what the agent does
 * ([shortDescription], also shown to the user, and [longDescription]) and what it hands back
 * ([resultDescription]).
 */
@Serializable
data class AgentToolInfo(
  val name: String,
  val shortDescription: String,
  val longDescription: String? = null,
  val resultDescription: String? = null,
)
