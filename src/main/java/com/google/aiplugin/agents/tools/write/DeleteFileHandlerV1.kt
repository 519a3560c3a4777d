package com.google.aiplugin.agents.tools.write

/** Interface for handlers that delete a single file. */
sealed interface DeleteFileHandlerV1 : SingleFileEditHandler {
  /**
   * Handlers of this type take the V1 argument shape.
   */
  override val args: DeleteFileV1Args
}
