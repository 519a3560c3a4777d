/*
 * Declares write_file for the agent SDK. Each call's path and full text go to a new
 * WriteFileHandler on the local file system, and the call's payload is serialized with
 * WriteFileToolPayload's serializer under a fixed id.
 */
package com.google.aiplugin.agents.tools.write

import com.google.studiobot.agentsdk.tools.Tool
import com.google.studiobot.agentsdk.tools.ToolContext
import com.google.studiobot.agentsdk.tools.ToolDescription
import com.google.studiobot.agentsdk.tools.ToolHandler
import com.google.studiobot.agentsdk.tools.ToolResult
import com.intellij.openapi.vfs.LocalFileSystem

@ToolDescription(
  summary = "Writes the whole content of a file, creating the file if it does not exist",
  instructions =
    "Give the absolute path and the complete new content. Read the file first when it exists; " +
      "a file changed since it was read is not overwritten.",
)
@ToolResult(description = "Whether the file was written, and problems the change brought in")
class WriteFileTool : Tool<WriteFileToolArgs> {
  override val name = "write_file"

  /**
   * A fixed id paired with payloadSerializer below. It is not derived from the class name, so it
   * stays the same if the class is renamed.
   */
  override val serializationId = "WriteFileToolPayload_WriteFileTool_v1"

  override val payloadSerializer
    get() = WriteFileToolPayload.serializer()

  override fun createHandler(context: ToolContext, args: WriteFileToolArgs): ToolHandler =
    WriteFileHandler(context, args, LocalFileSystem.getInstance())
}
