/*
 * Declares delete_file for the agent SDK. Each call gets a DeleteFileHandler working on the local
 * file system, and the call's payload is serialized with DeleteFileToolPayload's serializer under
 * a fixed id.
 */
package com.google.aiplugin.agents.tools.write

import com.google.studiobot.agentsdk.tools.Tool
import com.google.studiobot.agentsdk.tools.ToolContext
import com.google.studiobot.agentsdk.tools.ToolDescription
import com.google.studiobot.agentsdk.tools.ToolHandler
import com.google.studiobot.agentsdk.tools.ToolResult
import com.intellij.openapi.vfs.LocalFileSystem

@ToolDescription(
  summary = "Deletes a file",
  instructions = "Give the absolute path of the file. The user may have to approve the deletion.",
)
@ToolResult(description = "Whether the file was deleted")
class DeleteFileTool : Tool<DeleteFileArgs> {
  override val name = "delete_file"

  override val serializationId = "DeleteFileToolPayload_DeleteFileTool_v1"

  override val payloadSerializer
    get() = DeleteFileToolPayload.serializer()

  /**
   * The local file system is looked up for each call here, while DeleteFileToolV1 takes its file
   * system in its constructor.
   */
  override fun createHandler(context: ToolContext, args: DeleteFileArgs): ToolHandler =
    DeleteFileHandler(context, args, LocalFileSystem.getInstance())
}
