/*
 * Declares the read_file_outline tool. The model sees its description and result text, and the UI
 * shows the file's name while a call runs and after it ends. Each new call gets a fresh handler. A
 * call loaded from an earlier conversation gets a restored handler built from its saved response.
 * Both handlers receive the tool's VirtualFileSystem, so a caller can pass another file system in
 * place of the local one.
 */
package com.google.aiplugin.agents.tools.read

import com.google.aiplugin.agents.AgentsCoreBundle
import com.google.aiplugin.agents.BasicToolIcon
import com.google.aiplugin.agents.Response
import com.google.aiplugin.agents.Tool
import com.google.aiplugin.agents.ToolCallMetadata
import com.google.aiplugin.agents.ToolHandler
import com.google.aiplugin.agents.tools.ToolContext
import com.google.aiplugin.agents.tools.ToolDescription
import com.google.aiplugin.agents.tools.ToolResult
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFileSystem
import java.io.File

@ToolDescription(
  summary = "Reads the outline of a file: its classes, functions and properties with their lines",
  description = "Returns up to 100 outline items a call, each with the line range it spans.",
  instructions =
    "Use this tool to see how a large file is organized before reading parts of it with " +
      "read_file. When more items are left, call it again with itemOffset set to the next item.",
)
@ToolResult(description = "The file's line count, its number of outline items, and a page of them")
class ReadFileOutlineToolV1(
  private val localFileSystem: VirtualFileSystem = LocalFileSystem.getInstance()
) : Tool<ReadFileOutlineArgsV1> {
  override val name = "read_file_outline"

  override val icon = BasicToolIcon.READ

  /**
   * Only the last segment of the path is shown, and File.name takes it from the string without
   * touching the disk, so a missing file still gets a label.
   */
  override fun getRunningDisplayText(args: ReadFileOutlineArgsV1) =
    AgentsCoreBundle.message(
      "sml.studiobot.agent.tool.readFileOutline.running",
      File(args.absolutePath).name,
    )

  override fun getCompletedDisplayText(args: ReadFileOutlineArgsV1) =
    AgentsCoreBundle.message(
      "sml.studiobot.agent.tool.readFileOutline.completed",
      File(args.absolutePath).name,
    )

  override fun createHandler(context: ToolContext, args: ReadFileOutlineArgsV1) =
    DefaultReadFileOutlineToolHandlerV1(context, localFileSystem, args)

  /**
   * Restoring receives the project and the call's saved response rather than a ToolContext, and
   * the metadata is not passed on.
   */
  override suspend fun restoreHandler(
    project: Project,
    args: ReadFileOutlineArgsV1,
    response: Response,
    metadata: ToolCallMetadata,
  ): ToolHandler = RestoredReadFileOutlineHandlerV1(project, args, response, localFileSystem)
}
