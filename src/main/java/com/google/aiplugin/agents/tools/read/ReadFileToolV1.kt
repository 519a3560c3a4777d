/*
 * Defines the agent tool that returns a file's text or image content from an absolute path,
 * optionally limited to a 1-based inclusive line range. A new call gets a ReadFileHandlerImpl
 * built from the tool context, the injected file system and the arguments. restoreHandler instead
 * rebuilds a RestoredReadFileHandler from a saved response, looking the path up again in the local
 * file system and then in the jar one. Both display texts show only the file's name.
 */
package com.google.aiplugin.agents.tools.read

import com.google.aiplugin.agents.AgentsCoreBundle
import com.google.aiplugin.agents.BasicToolIcon
import com.google.aiplugin.agents.Response
import com.google.aiplugin.agents.Tool
import com.google.aiplugin.agents.ToolCallMetadata
import com.google.aiplugin.agents.tools.ToolArgument
import com.google.aiplugin.agents.tools.ToolContext
import com.google.aiplugin.agents.tools.ToolDescription
import com.google.aiplugin.agents.tools.ToolFileInfoFactory
import com.google.aiplugin.agents.tools.ToolResult
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.JarFileSystem
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFileSystem
import com.intellij.util.concurrency.annotations.RequiresBackgroundThread
import kotlinx.serialization.Serializable
import org.jetbrains.annotations.Nls
import java.io.File

/**
 * The file system is a constructor parameter that defaults to the IDE's local file system, so
 * another one can be passed in its place.
 */
@ToolDescription(
  summary = "Retrieves the text or image content of a file using its absolute path",
  description =
    "Use this tool to read file contents when you have the file's absolute path. " +
      "If you only need to read a specific range of lines, specify the startLine and endLine. " +
      "Also supports reading files inside .jar files. Do not attempt to read a path that hasn't been previously mentioned.",
)
@ToolResult(description = "Returns the file's content if the file exists")
class ReadFileToolV1(
  private val localFileSystem: VirtualFileSystem = LocalFileSystem.getInstance()
) : Tool<ReadFileToolV1.Args> {
  /**
   * A value of -1 for startLine or endLine marks a bound the caller left out, meaning the read
   * starts at the file's first line or runs to its last.
   */
  @Serializable
  data class Args(
    @ToolArgument(description = "The absolute path of the file to read") val absolutePath: String,
    @ToolArgument(
      description =
        "The first line number to read (1-based, inclusive). If not specified, content is read from the start of the file."
    )
    val startLine: Int = -1,
    @ToolArgument(
      description =
        "The last line number to read (1-based, inclusive). If not specified, content is read till the end of the file."
    )
    val endLine: Int = -1,
  )

  override val name = "read_file"
  override val icon = BasicToolIcon.READ

  /**
   * Only the last path segment is shown, so "/src/app/Main.kt" displays as "Main.kt".
   */
  @Nls
  override fun getRunningDisplayText(args: Args) =
    AgentsCoreBundle.message(
      "sml.studiobot.agent.tool.readFile.running",
      File(args.absolutePath).name,
    )

  @Nls
  override fun getCompletedDisplayText(args: Args) =
    AgentsCoreBundle.message(
      "sml.studiobot.agent.tool.readFile.completed",
      File(args.absolutePath).name,
    )

  /** Creates a handler that reads the file described by [args]. */
  override fun createHandler(context: ToolContext, args: Args) =
    ReadFileHandlerImpl(context, localFileSystem, args)

  /**
   * Must run off the UI thread, since it resolves the path through the virtual file systems.
   */
  @RequiresBackgroundThread
  override suspend fun restoreHandler(
    project: Project,
    args: Args,
    response: Response,
    metadata: ToolCallMetadata,
  ): RestoredReadFileHandler {
    // Paths inside .jar files are not found by the local file system, so fall back to the jar one.
    val file =
      localFileSystem.findFileByPath(args.absolutePath)
        ?: JarFileSystem.getInstance().findFileByPath(args.absolutePath)

    // If neither file system finds the path, the file info is null, but the stored execution
    // status and arguments are still passed on.
    return RestoredReadFileHandler(
      file?.let { ToolFileInfoFactory.fromVirtualFile(it, project) },
      response.executionStatus,
      project,
      localFileSystem,
      args,
    )
  }
}
