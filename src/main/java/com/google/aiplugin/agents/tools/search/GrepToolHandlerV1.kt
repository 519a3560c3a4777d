/*
 * Runs one grep call of the older tool interface: the same search as GrepToolHandler, but its
 * results are returned and published instead of written to a step. The first maxResultsInResponse
 * matches go into the searchResults flow for the chat to list, and a click on one opens its file
 * at that line. handle() returns the formatted answer and spills all matches to a session file
 * under the name grep when they don't all fit.
 */
package com.google.aiplugin.agents.tools.search

import com.google.aiplugin.agents.Response
import com.google.aiplugin.agents.navigateToPath
import com.google.aiplugin.agents.tools.ToolContext
import com.intellij.openapi.application.readAction
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/** Runs one grep call: searches the text files below the directory for the pattern. */
class GrepToolHandlerV1(
  val context: ToolContext,
  val args: GrepToolV1Args,
  private val maxResults: Int,
  private val maxResultsInResponse: Int,
) : SearchCodebaseToolHandler {
  override val terms: List<String> = listOf(args.pattern)

  /**
   * Stays empty until handle() finishes the search; it is set once, after the read action.
   */
  private val _searchResults = MutableStateFlow<List<SearchResult>>(emptyList())
  override val searchResults: StateFlow<List<SearchResult>> = _searchResults.asStateFlow()

  override val onResultClick: (SearchResult) -> Unit = { result ->
    navigateToPath(context.project, result.absoluteFilePath, result.line)
  }

  override suspend fun handle(): Response {
    val regex =
      try {
        Regex(sanitize(args.pattern))
      } catch (e: IllegalArgumentException) {
        return Response.error(
          "invalid pattern: ${e.message}",
          Response.ToolExecutionStatus.MALFORMATTED_TOOL_CALL,
        )
      }
    // A directory that findDirectory cannot resolve with these permissions ends the call as
    // file-not-found, before any search.
    val root =
      FindFilesTool.findDirectory(context.permissions, context.project, args.directory)
        ?: return Response.error(
          "directory not found",
          Response.ToolExecutionStatus.ERR_FILE_NOT_FOUND,
        )
    val fileFilter = args.fileFilter.takeIf { it.isNotBlank() }?.let { convertGlobToRegex(it) }
    val before = if (args.before > 0) args.before else args.context
    val after = if (args.after > 0) args.after else args.context
    val results =
      readAction {
        GrepSearch.search(
          context.project, context.permissions, root, regex, fileFilter, before, after, maxResults,
        )
      }
    // Paths under the project base directory are shown relative to it; others stay absolute.
    _searchResults.value =
      results.take(maxResultsInResponse).map {
        SearchResult(
          absoluteFilePath = it.file,
          projectRelativePath = it.file.removePrefix("${context.project.basePath}/"),
          line = it.line,
          text = it.text,
        )
      }
    return Response.success(
      GrepSearch.formatResponse(context.project, results, maxResultsInResponse) { lines ->
        writePlainTextV1(context.sessionStorage, "grep", lines)
      }
    )
  }
}
