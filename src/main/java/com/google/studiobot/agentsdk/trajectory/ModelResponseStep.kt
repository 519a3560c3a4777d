package com.google.studiobot.agentsdk.trajectory

import com.google.studiobot.datamodel.data.Blob
import com.google.studiobot.datamodel.models.ModelUsageStats
import com.google.studiobot.datamodel.models.ToolCall

/** A turn of the model: its thought, text and tool calls. */
interface ModelResponseStep : Step {
  /** The model's thought, if it shared one. */
  val thought: String?

  /** The answer text. */
  val text: String?

  /** An image the model produced. */
  val image: Blob?

  /** The signature that lets the model resume its thought in the next turn. */
  val thoughtSignature: String?

  /** Token counts reported for the turn. */
  val usage: ModelUsageStats?

  /** The model that answered. */
  val modelName: String?

  /** The tool calls of the turn. */
  val toolCalls: List<ToolCall>

  /** The text after the registered ModelResponseProcessors changed it, if they did. */
  val processedText: String?
}

/**
 * Merges a streamed tool call [delta] into the calls received so far: a delta with a known id
 * extends that call's arguments, a new id appends a call.
 */
internal fun List<ToolCall>.mergedWith(delta: ToolCall): List<ToolCall> {
  val index = indexOfFirst { it.id == delta.id }
  if (index == -1) return this + delta
  val old = this[index]
  val merged =
    old.copy(
      name = delta.name.ifEmpty { old.name },
      args = old.args + delta.args,
      isComplete = delta.isComplete,
    )
  return toMutableList().also { it[index] = merged }
}

/** The usage of the last model response among these steps. */
val List<Step>.usage: ModelUsageStats?
  get() = filterIsInstance<ModelResponseStep>().lastOrNull { it.usage != null }?.usage
