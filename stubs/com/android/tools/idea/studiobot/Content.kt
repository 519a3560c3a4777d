// Host stand-in: the IDE's assistant Content, one piece of a model's streamed answer.
package com.android.tools.idea.studiobot

/** A piece of a model's answer. */
sealed class Content {
  /** Text. */
  data class TextContent(val text: String) : Content()

  /** Binary content such as an image. */
  class BlobContent(val blob: Blob) : Content()
}
