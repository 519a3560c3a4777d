/*
 * Declares the list_files tool: its name, the text the model reads, its payload serializer and a
 * handler for each call. It also holds the formatter of the children list the handler answers
 * with.
 */
package com.google.aiplugin.agents.tools.search

import com.google.studiobot.agentsdk.tools.Tool
import com.google.studiobot.agentsdk.tools.ToolContext
import com.google.studiobot.agentsdk.tools.ToolDescription
import com.google.studiobot.agentsdk.tools.ToolHandler
import com.google.studiobot.agentsdk.tools.ToolResult
import com.intellij.openapi.vfs.VirtualFile

@ToolDescription(
  summary = "Lists the files and directories directly inside a directory",
  description = "Directories are listed with a trailing slash.",
  instructions =
    "Give the absolute path of the directory. To find files anywhere " +
      "below it, use find_files.",
)
@ToolResult(description = "The names of the directory's children, one a line")
class ListFilesTool : Tool<ListFilesToolArgs> {
  override val name = "list_files"

  override val serializationId = "ListFilesPayload_ListFilesTool_v1"

  override val payloadSerializer
    get() = ListFilesPayload.serializer()

  override fun createHandler(context: ToolContext, args: ListFilesToolArgs): ToolHandler =
    ListFilesToolHandler(context, args)

  /**
   * Keeps the given order and shows names only. For a directory holding src and build.gradle it
   * gives "src/" and "build.gradle" on two lines; for no files it gives an empty string.
   */
  companion object {
    /** The names of [files], one a line, directories ending with "/". */
    fun formatResponse(files: List<VirtualFile>): String =
      files.joinToString("\n") { "${it.name}${if (it.isDirectory) "/" else ""}" }
  }
}
