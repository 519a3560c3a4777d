package com.google.studiobot.datamodel.models

import kotlinx.serialization.Serializable

/**
 * A tool call made by a model: the tool [name] and its JSON [args]. While streaming, a call arrives
 * in deltas with the same [id]; [isComplete] marks the last one.
 */
@Serializable
data class ToolCall(
  val id: String,
  val name: String,
  val args: String,
  val isComplete: Boolean = true,
)
