/*
 * Declares replace_file_content, which edits parts of one file given as chunks in
 * ReplacementChunkV1Args. Its instructions state the same rules ReplacementChunkProcessor
 * enforces: a target must occur exactly once unless allowMultiple is set, and startLine and
 * endLine narrow where it is looked for. The display texts name the file, and each call gets an
 * ActiveReplacementChunkHandler on the constructor's file system, the local one by default.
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
  summary = "Replaces chunks of a file's content",
  instructions =
    "Each chunk names the exact text to replace, as the file holds it, and its replacement. " +
      "The text must occur once, unless allowMultiple is set; startLine and endLine narrow " +
      "where it is looked for. Read the file first, so the text matches.",
)
@ToolResult(description = "Whether the file was changed, which chunks failed, and new problems")
class ReplaceFileContentToolV1(
  private val fileSystem: VirtualFileSystem = LocalFileSystem.getInstance()
) : Tool<ReplacementChunkV1Args> {
  override val name = "replace_file_content"

  /**
   * Uses the writeFile message keys, so a chunk replacement shows the same running and completed
   * texts as a whole-file write of the same file.
   */
  override fun getRunningDisplayText(args: ReplacementChunkV1Args) =
    AgentsCoreBundle.message(
      "sml.studiobot.agent.tool.writeFile.running",
      File(args.absolutePath).name,
    )

  override fun getCompletedDisplayText(args: ReplacementChunkV1Args) =
    AgentsCoreBundle.message(
      "sml.studiobot.agent.tool.writeFile.completed",
      File(args.absolutePath).name,
    )

  override fun createHandler(context: ToolContext, args: ReplacementChunkV1Args) =
    ActiveReplacementChunkHandler(name, context, fileSystem, args)
}
