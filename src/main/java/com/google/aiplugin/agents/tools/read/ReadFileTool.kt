/*
 * Declares the read_file tool for the agent SDK. Its annotations describe it to the model, and
 * every call is run by a new ReadFileToolHandler built from that call's context and arguments.
 */
package com.google.aiplugin.agents.tools.read

import com.google.studiobot.agentsdk.tools.Tool
import com.google.studiobot.agentsdk.tools.ToolContext
import com.google.studiobot.agentsdk.tools.ToolDescription
import com.google.studiobot.agentsdk.tools.ToolHandler
import com.google.studiobot.agentsdk.tools.ToolResult

@ToolDescription(
  summary = "Retrieves the text or image content of a file using its absolute path",
  description =
    "Use this tool to read file contents when you have the file's absolute path. " +
      "If you only need to read a specific range of lines, specify the startLine and endLine. " +
      "Do not attempt to read a path that hasn't been previously mentioned.",
)
@ToolResult(description = "Returns the file's content if the file exists")
class ReadFileTool : Tool<ReadFileArgs> {
  override val name = "read_file"

  /**
   * The payloads of this tool are tagged with this id and written with the serializer below, so
   * the two belong together.
   */
  override val serializationId = "ReadFilePayload_ReadFileTool_v1"

  override val payloadSerializer
    get() = ReadFilePayload.serializer()

  override fun createHandler(context: ToolContext, args: ReadFileArgs): ToolHandler =
    ReadFileToolHandler(context, args)
}
