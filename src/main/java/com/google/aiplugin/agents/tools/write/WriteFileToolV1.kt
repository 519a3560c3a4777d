/*
 * Declares write_file for the plugin's own Tool interface. The file system comes from the
 * constructor, the local one by default. Each call gets an ActiveWriteFileHandler with the tool's
 * name, the context, that file system and the arguments. Its instructions send small edits of
 * large files to replace_file_content, and the running and completed texts name the file by the
 * last segment of its path.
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
  summary = "Writes the whole content of a file, creating the file if it does not exist",
  instructions =
    "Give the absolute path and the complete new content; the user sees the change as a diff " +
      "and may have to approve it. To change a few lines of a large file, use " +
      "replace_file_content instead.",
)
@ToolResult(description = "Whether the file was written, and problems the change brought in")
class WriteFileToolV1(private val fileSystem: VirtualFileSystem = LocalFileSystem.getInstance()) :
  Tool<WriteFileToolV1Args> {
  override val name = "write_file"

  /**
   * The message gets only the file's name, not its directory, e.g. Foo.kt for /a/b/Foo.kt.
   */
  override fun getRunningDisplayText(args: WriteFileToolV1Args) =
    AgentsCoreBundle.message(
      "sml.studiobot.agent.tool.writeFile.running",
      File(args.absolutePath).name,
    )

  override fun getCompletedDisplayText(args: WriteFileToolV1Args) =
    AgentsCoreBundle.message(
      "sml.studiobot.agent.tool.writeFile.completed",
      File(args.absolutePath).name,
    )

  override fun createHandler(context: ToolContext, args: WriteFileToolV1Args) =
    ActiveWriteFileHandler(name, context, fileSystem, args)
}
