/*
 * Declares delete_file for the plugin's own Tool interface. The file system comes from the
 * constructor, the local one by default, so another can be passed in. The display texts name the
 * file by the last segment of its path, and each call gets an ActiveDeleteFileHandler with the
 * tool's name, the context, that file system and the arguments.
 */
package com.google.aiplugin.agents.tools.write

import com.google.aiplugin.agents.AgentsCoreBundle
import com.google.aiplugin.agents.Tool
import com.google.aiplugin.agents.tools.ToolContext
import com.google.aiplugin.agents.tools.ToolDescription
import com.google.aiplugin.agents.tools.ToolResult
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFileSystem
import java.io.File

@ToolDescription(
  summary = "Deletes a file",
  instructions = "Give the absolute path of the file. The user may have to approve the deletion.",
)
@ToolResult(description = "Whether the file was deleted")
class DeleteFileToolV1(private val fileSystem: VirtualFileSystem = LocalFileSystem.getInstance()) :
  Tool<DeleteFileV1Args> {
  override val name = "delete_file"

  /**
   * Only File.name is shown, e.g. Main.kt for /src/app/Main.kt; the path is not checked here.
   */
  override fun getRunningDisplayText(args: DeleteFileV1Args) =
    AgentsCoreBundle.message(
      "sml.studiobot.agent.tool.deleteFile.running",
      File(args.absolutePath).name,
    )

  override fun getCompletedDisplayText(args: DeleteFileV1Args) =
    AgentsCoreBundle.message(
      "sml.studiobot.agent.tool.deleteFile.completed",
      File(args.absolutePath).name,
    )

  /**
   * Every handler this tool creates shares the same fileSystem instance.
   */
  override fun createHandler(context: ToolContext, args: DeleteFileV1Args) =
    ActiveDeleteFileHandler(name, context, fileSystem, args)
}
