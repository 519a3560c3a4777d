/*
 * Runs one grep call and records it on the tool call step. The pattern is compiled, the directory
 * resolved and the glob filter and context counts worked out; then GrepSearch walks the files in a
 * read action. The step's payload gets the first results as SearchResults, and its response gets
 * GrepSearch's formatted text, with an overflow file when results were cut.
 */
package com.google.aiplugin.agents.tools.search

import com.google.studiobot.agentsdk.tools.ToolContext
import com.google.studiobot.agentsdk.tools.ToolHandler
import com.google.studiobot.agentsdk.trajectory.MutableToolCallStep
import com.google.studiobot.agentsdk.trajectory.Trajectory
import com.google.studiobot.datamodel.tools.Response
import com.google.studiobot.datamodel.tools.ToolExecutionStatus
import com.intellij.openapi.application.readAction

/** Runs one grep call: searches the text files below the directory for the pattern. */
class GrepToolHandler(
  val context: ToolContext,
  val args: GrepToolArgs,
  private val maxResults: Int,
  private val maxResultsInResponse: Int,
) : ToolHandler {
  override suspend fun run(step: MutableToolCallStep, trajectory: Trajectory) {
    step.updatePayload(GrepPayload(args))
    val regex =
      try {
        // An invalid pattern ends the call as a malformed call carrying the regex engine's
        // message, before any file is read.
        Regex(sanitize(args.pattern))
      } catch (e: IllegalArgumentException) {
        step.setResponse(
          Response.error(
            "invalid pattern: ${e.message}",
            ToolExecutionStatus.MALFORMATTED_TOOL_CALL,
          )
        )
        return
      }
    val root =
      FindFilesTool.findDirectory(context.permissionChecker, context.project, args.directory)
    if (root == null) {
      step.setResponse(
        Response.error("directory not found", ToolExecutionStatus.ERR_FILE_NOT_FOUND)
      )
      return
    }
    val fileFilter = args.fileFilter.takeIf { it.isNotBlank() }?.let { convertGlobToRegex(it) }
    // A positive before or after wins over context: before = 0, after = 3, context = 5 gives 5
    // lines before and 3 after, and GrepSearch caps both at 20.
    val before = if (args.before > 0) args.before else args.context
    val after = if (args.after > 0) args.after else args.context
    val results =
      readAction {
        GrepSearch.search(
          context.project,
          context.permissionChecker,
          root,
          regex,
          fileFilter,
          before,
          after,
          maxResults,
        )
      }
    step.updatePayload(
      GrepPayload(
        args,
        results.take(maxResultsInResponse).map {
          SearchResult(
            absoluteFilePath = it.file,
            projectRelativePath = it.file.removePrefix("${context.project.basePath}/"),
            line = it.line,
            text = it.text,
          )
        },
      )
    )
    // The lambda runs only when not all results fit, writing every match to session storage for
    // this step.
    step.setResponse(
      Response.success(
        GrepSearch.formatResponse(context.project, results, maxResultsInResponse) { lines ->
          writePlainText(context.sessionStorage, step, lines)
        }
      )
    )
  }
}
