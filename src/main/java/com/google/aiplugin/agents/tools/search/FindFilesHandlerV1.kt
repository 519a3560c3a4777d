/*
 * Runs the same file search through the SearchCodebaseToolHandler interface, exposing results as a
 * StateFlow instead of a step payload. handle searches, publishes the mapped results to the flow
 * and returns the formatted text. Clicking a result navigates to its path and line. Until handle
 * finishes, the flow holds an empty list.
 */
package com.google.aiplugin.agents.tools.search

import com.google.aiplugin.agents.Response
import com.google.aiplugin.agents.navigateToPath
import com.google.aiplugin.agents.projectRelativePath
import com.google.aiplugin.agents.tools.ToolContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class FindFilesHandlerV1(val context: ToolContext, val args: FindFilesArgsV1) : SearchCodebaseToolHandler {
  /**
   * The single query is the only term reported for this search.
   */
  override val terms = listOf(args.query)

  /**
   * Only handle writes this private backing flow; observers get the read-only view below.
   */
  private val _searchResults = MutableStateFlow<List<SearchResult>>(emptyList())
  override val searchResults: StateFlow<List<SearchResult>> = _searchResults.asStateFlow()
  override val onResultClick: (SearchResult) -> Unit = { result -> navigateToPath(context.project, result.absoluteFilePath, result.line) }

  override suspend fun handle(): Response {
    val foundFiles = FindFilesTool.findFiles(context.permissions, args.query, context.project, 100, args.directory)
    // Each call replaces the whole list rather than appending to it, so a repeated handle shows
    // only the latest search.
    _searchResults.value =
      foundFiles.map { SearchResult(isDirectory = it.isDirectory, absoluteFilePath = it.path, projectRelativePath = projectRelativePath(it, context.project)) }
    return Response.success(FindFilesTool.formatResponse(foundFiles))
  }
}
