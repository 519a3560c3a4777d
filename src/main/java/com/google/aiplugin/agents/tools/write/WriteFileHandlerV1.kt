package com.google.aiplugin.agents.tools.write

/** A handler that writes the whole content of a file. */
sealed interface WriteFileHandlerV1 : SingleFileEditHandler {
  override val args: WriteFileToolV1Args
}
