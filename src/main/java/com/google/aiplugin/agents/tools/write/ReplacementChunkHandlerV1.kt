package com.google.aiplugin.agents.tools.write

/** A handler that replaces chunks of a file's content. */
sealed interface ReplacementChunkHandlerV1 : SingleFileEditHandler {
  override val args: ReplacementChunkV1Args
}
