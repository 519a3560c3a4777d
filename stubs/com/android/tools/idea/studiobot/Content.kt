// Host stand-in: the IDE's assistant Content, one piece of a model's streamed answer.
package com.android.tools.idea.studiobot

/** A piece of a model's answer. */
sealed class Content {
  /** Text. */
  data class TextContent(val text: String) : Content()

  /** Binary content such as an image. */
  class BlobContent(val blob: Blob) : Content()

  /** The model calls the function [name] with the JSON arguments [args]; [id] names the call. */
  data class FunctionCall(val id: String, val name: String, val args: String) : Content()

  /** The [response] of the function call [id] to [name], as it goes back to the model. */
  data class FunctionResponse(val id: String, val name: String, val response: String) : Content()

  /** Content of a planning-mode agent. */
  sealed class PlanningModeContent : Content() {
    /** A message added to one model request only, not kept in the conversation. */
    data class EphemeralMessage(val text: String) : PlanningModeContent()
  }
}
