/*
 * Exposes a file writer to agents under its own tool name, reusing WriteFileToolV1's arguments.
 * For the write itself, each call builds the plain tool's handler and wraps it in
 * RestrictedWriteFileToolHandler together with the context and arguments.
 */
package com.android.studio.ml.npa.import_

import com.google.aiplugin.agents.Tool
import com.google.aiplugin.agents.ToolHandler
import com.google.aiplugin.agents.tools.ToolContext
import com.google.aiplugin.agents.tools.ToolDescription
import com.google.aiplugin.agents.tools.ToolResult
import com.google.aiplugin.agents.tools.write.WriteFileToolV1
import com.google.aiplugin.agents.tools.write.WriteFileToolV1Args
import java.io.File

/** write_file, restricted to the files of the session's artifact directory. */
@ToolDescription(
  summary = "Writes a file in the session's artifact directory, such as a plan or task list.",
  description = "Only files inside the artifact directory can be written.",
)
@ToolResult(description = "Whether the file was written.")
class RestrictedWriteFileToolV1 : Tool<WriteFileToolV1Args> {
  private val writeTool = WriteFileToolV1()

  /**
   * This is the name the model calls, not the wrapped tool's name.
   */
  override val name: String = "write_artifact_file"

  /**
   * The display texts show only the file name: for example, /p/.migration/plan.md shows as
   * "Writing plan.md".
   */
  override fun getRunningDisplayText(args: WriteFileToolV1Args) =
    "Writing ${File(args.absolutePath).name}"

  override fun getCompletedDisplayText(args: WriteFileToolV1Args) =
    "Wrote ${File(args.absolutePath).name}"

  override fun createHandler(context: ToolContext, args: WriteFileToolV1Args): ToolHandler =
    RestrictedWriteFileToolHandler(writeTool.createHandler(context, args), context, args)
}
