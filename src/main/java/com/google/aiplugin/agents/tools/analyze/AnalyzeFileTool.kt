/*
 * Declares the analyze_file tool: the annotations describe it to the model, and each call gets an
 * AnalyzeFileToolHandler built from the call's context, the local file system and the path
 * argument. AnalyzePayload records the call.
 */
package com.google.aiplugin.agents.tools.analyze

import com.google.studiobot.agentsdk.tools.Tool
import com.google.studiobot.agentsdk.tools.ToolContext
import com.google.studiobot.agentsdk.tools.ToolDescription
import com.google.studiobot.agentsdk.tools.ToolHandler
import com.google.studiobot.agentsdk.tools.ToolResult
import com.intellij.openapi.vfs.LocalFileSystem

@ToolDescription(
  summary = "Finds the errors and warnings the code analysis reports in a file",
  instructions = "Use it after editing a file, to check that the file is still correct.",
)
@ToolResult(description = "The problems found, one a line with its line number and severity")
class AnalyzeFileTool : Tool<AnalyzeFileToolArgs> {
  override val name = "analyze_file"

  override val serializationId = "AnalyzePayload_AnalyzeFileTool_v1"

  /**
   * This is a getter, so serializer() is called on each read. It must match the payload type that
   * serializationId names.
   */
  override val payloadSerializer
    get() = AnalyzePayload.serializer()

  /**
   * No path check happens here; the argument reaches the handler as given.
   */
  override fun createHandler(context: ToolContext, args: AnalyzeFileToolArgs): ToolHandler =
    AnalyzeFileToolHandler(context, LocalFileSystem.getInstance(), args)
}
