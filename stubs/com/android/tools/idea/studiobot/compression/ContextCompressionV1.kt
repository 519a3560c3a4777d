// Host stand-in: the IDE's ContextCompressionV1, the context window sizes of chat models.
package com.android.tools.idea.studiobot.compression

import com.android.tools.idea.studiobot.Model

/** When the chat context of a model is compressed. */
object ContextCompressionV1 {
  /** The tokens [model] reads in one request. */
  fun getTokenLimit(model: Model): Long = model.config().inputTokenLimit
}
