/*
 * Declares list_files for the older tool interface: its model-facing text, a search icon, and
 * localized running and completed texts that name the path. It creates a ListFilesToolV1Handler
 * for each call and gives it this tool's file system.
 */
package com.google.aiplugin.agents.tools.search

import com.google.aiplugin.agents.AgentsCoreBundle
import com.google.aiplugin.agents.BasicToolIcon
import com.google.aiplugin.agents.Tool
import com.google.aiplugin.agents.tools.ToolContext
import com.google.aiplugin.agents.tools.ToolDescription
import com.google.aiplugin.agents.tools.ToolResult
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFileSystem

@ToolDescription(
  summary = "Lists the files and directories directly inside a directory",
  description = "Directories are listed with a trailing slash.",
  instructions =
    "Give the absolute path of the directory. To find files anywhere " +
      "below it, use find_files.",
)
@ToolResult(description = "The names of the directory's children, one a line")
class ListFilesToolV1(
  private val fileSystem: VirtualFileSystem = LocalFileSystem.getInstance()
) : Tool<ListFilesToolV1Args> {
  override val name = "list_files"

  override val icon = BasicToolIcon.SEARCH

  /**
   * Both display texts fill the bundle message with the absolute path exactly as given in the
   * arguments.
   */
  override fun getRunningDisplayText(args: ListFilesToolV1Args) =
    AgentsCoreBundle.message("sml.studiobot.agent.tool.listFiles.running", args.absolutePath)

  override fun getCompletedDisplayText(args: ListFilesToolV1Args) =
    AgentsCoreBundle.message("sml.studiobot.agent.tool.listFiles.completed", args.absolutePath)

  /**
   * The file system defaults to the local one and can be replaced at construction; every handler
   * of this tool gets the same one.
   */
  override fun createHandler(context: ToolContext, args: ListFilesToolV1Args) =
    ListFilesToolV1Handler(context, fileSystem, args)
}
