/*
 * Finds project files for a query by joining an exact name or path search with a search of the
 * BM25 index, and falls back to the plain find-files handler when the active indexer is not a
 * Bm25Indexer. Handler.handle runs the exact search first and then the BM25 search, which it
 * limits to the requested directory and filters by score. It fuses both lists by reciprocal rank
 * fusion and cuts the result to maxResults. Entries beyond maxResultsInResponse go to a session
 * text file whose path is named in the reply. The shown entries are split into exact and
 * approximate groups, formatted by semantic root, and published through a state flow that drives
 * click navigation.
 */
package com.google.aiplugin.rag.bm25

import com.google.aiplugin.agents.AgentsCoreBundle
import com.google.aiplugin.agents.BasicToolIcon
import com.google.aiplugin.agents.Response
import com.google.aiplugin.agents.Tool
import com.google.aiplugin.agents.ToolHandler
import com.google.aiplugin.agents.navigateToPath
import com.google.aiplugin.agents.projectRelativePath
import com.google.aiplugin.agents.tools.ToolContext
import com.google.aiplugin.agents.tools.ToolDescription
import com.google.aiplugin.agents.tools.ToolResult
import com.google.aiplugin.agents.tools.search.FindFileResult
import com.google.aiplugin.agents.tools.search.FindFilesArgsV1
import com.google.aiplugin.agents.tools.search.FindFilesHandlerV1
import com.google.aiplugin.agents.tools.search.FindFilesTool
import com.google.aiplugin.agents.tools.search.MAX_SEARCH_RESULTS_IN_RESPONSE
import com.google.aiplugin.agents.tools.search.MAX_SEARCH_TOOL_RESULTS
import com.google.aiplugin.agents.tools.search.SearchResult
import com.google.aiplugin.agents.tools.search.SearchResultsToolHandler
import com.google.aiplugin.agents.tools.search.formatResultsBySemanticRoot
import com.google.aiplugin.agents.tools.search.getRepositoryPath
import com.google.aiplugin.agents.tools.search.writePlainTextV1
import com.google.aiplugin.rag.internal.RagIndexer
import com.google.aiplugin.rag.internal.reportBm25FindFilesToolMetrics
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.vfs.VfsUtilCore
import com.intellij.openapi.vfs.VirtualFile
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.jetbrains.annotations.Nls

@ToolDescription(
  summary = "Returns the absolute paths to files whose names or paths match the given query.",
  description = "Finds all files in the project whose names contain the specified string (case-insensitive).",
  instructions =
    """This is the REQUIRED and ONLY tool for locating files by name or type across the entire project. It is fully recursive and searches through all directories. Use it to find ALL files of a specific extension (e.g., query = ".kt" or query = ".java").

The query supports glob patterns like `*.kt` or `src/**/Main.kt` and matches are case-insensitive.

The optional `directory` argument can be used to restrict the search to a specific directory. It could be both absolute and relative paths. If it's a relative path, it is resolved against the project root. When `directory` is provided, the tool performs a direct VFS traversal first.

This tool is exhaustive; if a file is not found here, it does not exist in the project.

If the search results exceed the response limit, the tool dumps all overflowed results into a plain text file, and specifies the file's absolute path in the response. Since each line in this plain text file represents exactly one search result, you can read the file in specific line ranges to implement pagination.

The plain text file output format:
<file_path>
Example:
/path/to/src/MainActivity.kt""",
)
@ToolResult(
  description = "A formatted plain text string with search results grouped by semantic root (Project source, Gradle, Android SDK) where each entry includes the file path."
)
/**
 * maxResults caps both the exact search and the fused list. maxResultsInResponse caps how many of
 * those are listed inline, and anything past it is reachable only through the dump file.
 */
class Bm25FindFilesToolV1(
  private val maxResults: Int = MAX_SEARCH_TOOL_RESULTS,
  private val maxResultsInResponse: Int = MAX_SEARCH_RESULTS_IN_RESPONSE,
) : Tool<FindFilesArgsV1>, FindFilesTool {
  override val name = "find_files"

  override val icon = BasicToolIcon.SEARCH

  @Nls
  override fun getRunningDisplayText(args: FindFilesArgsV1): String {
    return AgentsCoreBundle.message("sml.studiobot.agent.tool.findFiles.running", args.query)
  }

  @Nls
  override fun getCompletedDisplayText(args: FindFilesArgsV1): String {
    return AgentsCoreBundle.message("sml.studiobot.agent.tool.findFiles.completed", args.query)
  }

  // The indexer is looked up on every call, so a change of indexer applies to the next handler.
  // Any indexer other than Bm25Indexer gets FindFilesHandlerV1, which has no BM25 step.
  override fun createHandler(context: ToolContext, args: FindFilesArgsV1): ToolHandler {
    val indexer = RagIndexer.getInstance()

    if (indexer !is Bm25Indexer) return FindFilesHandlerV1(context, args)
    return Handler(context, args, indexer, maxResults, maxResultsInResponse)
  }

  class Handler(
    val context: ToolContext,
    val args: FindFilesArgsV1,
    val indexer: Bm25Indexer,
    val maxResults: Int,
    val maxResultsInResponse: Int,
  ) : SearchResultsToolHandler {
    private val logger = Logger.getInstance(Handler::class.java)
    /**
     * The flow starts empty and is set once, at the end of handle, to exactly the entries shown in
     * the response.
     */
    private val _searchResults = MutableStateFlow<List<SearchResult>>(emptyList())
    override val searchResults = _searchResults.asStateFlow()
    override val onResultClick: (SearchResult) -> Unit = {
      navigateToPath(context.project, it.absoluteFilePath, it.line)
    }

    override suspend fun handle(): Response {
      // The exact hits are computed first because they are reused three times: in the BM25 score
      // filter, in the fusion, and to label each shown file as exact or approximate.
      val foundFiles =
        FindFilesTool.findFiles(
          context.permissions,
          args.query,
          context.project,
          maxResults,
          args.directory,
        )

      // When buildQueryTerms returns null, BM25 contributes nothing, and the merge then holds only
      // exact hits.
      val filesSearchedByBm25 =
        buildQueryTerms(args.query)?.let { queryTerms ->
          val rawFilesSearchedByBm25 =
            buildSearchQuery(indexer, queryTerms, true)
              .let { query -> searchByBm25(context.project, indexer, logger, query) }
              .map { it.virtualFile }
              .let { rawResults ->
                if (args.directory.isNotEmpty()) {
                  // BM25 results are limited to the requested directory; none if it cannot be
                  // resolved.
                  val targetDir =
                    FindFilesTool.findDirectory(context.permissions, context.project, args.directory)
                      ?: return@let emptyList()

                  // This is an ancestry test against the resolved directory, which it also keeps.
                  rawResults.filter { VfsUtilCore.isAncestor(targetDir, it, false) }
                } else {
                  rawResults
                }
              }
          // The score filter receives the exact hits as well as the query terms and the
          // directory-limited BM25 hits.
          filterFilesByScoreThreshold(queryTerms, rawFilesSearchedByBm25, foundFiles)
        } ?: emptyList()

      // For example, with maxResults 50, 30 BM25 hits and 40 exact hits that are all distinct,
      // only the first 50 of the fused 70 remain.
      val mergedResults = reciprocalRankFusion(listOf(filesSearchedByBm25, foundFiles))
        .take(maxResults)

      // These counts measure how many hits from each source survived the cut. A file found by both
      // sources counts in both, so the two counts can add up to more than mergedResults.size.
      val bm25SearchCount = filesSearchedByBm25.count { mergedResults.contains(it) }
      val findFilesSearchCount = foundFiles.count { mergedResults.contains(it) }

      reportBm25FindFilesToolMetrics(
        mergedResults.size,
        bm25SearchCount,
        findFilesSearchCount,
        indexer.numberOfIndexedDocs,
      )

      val fullResults = mergedResults
      // For example, 120 merged results with maxResultsInResponse 50 means 50 are listed inline
      // and all 120 go to the file.
      val resultsToProcess = fullResults.take(maxResultsInResponse)

      // The file is written only when some results were cut from the inline list. If writing
      // fails, the error is logged and the value is null, so the reply still gives the total count
      // but no file path.
      val fileContainingFullResults =
        if (fullResults.size > resultsToProcess.size) {
          try {
            val storage = this@Handler.context.sessionStorage
            writePlainTextV1(storage, "find_files", fullResults.map { it.path })
          } catch (e: Exception) {
            logger.error("Failed to write full BM25 search results to file", e)
            null
          }
        } else {
          null
        }

      // A file found by both sources is treated as exact, because membership is checked only
      // against foundFiles.
      val exactResultsInResponse =
        resultsToProcess.filter {
          foundFiles.contains(it) // Exact match
        }
      val approxResultsInResponse =
        resultsToProcess.filter {
          !foundFiles.contains(it) // Derived match (BM25)
        }

      // Sections are joined with leading blank lines, and the final trim removes them when no
      // earlier section was written.
      val responseText =
        buildString {
            if (fullResults.size > maxResultsInResponse) {
              append("There are ${fullResults.size} results. ")
              if (fileContainingFullResults != null) {
                appendLine("You can obtain the full list by reading this file:")
                appendLine(fileContainingFullResults)
              }
              append("Here are the first $maxResultsInResponse results:\n\n")
            }
            if (exactResultsInResponse.isNotEmpty()) {
              append(
                formatResultsBySemanticRoot(
                  this@Handler.context.project,
                  groupedResults(exactResultsInResponse),
                )
              )
            }
            if (approxResultsInResponse.isNotEmpty()) {
              // The "no exact match" wording is used only when no exact hit survived the fusion
              // cut at all. If exact hits survived but all fall outside the shown slice, the plain
              // heading is used instead.
              when {
                exactResultsInResponse.isNotEmpty() -> {
                  append("\n\nHere are some approximate matches:\n")
                }
                findFilesSearchCount == 0 -> {
                  append(
                    "We did not find an exact match for the file name in this project. But here are some approximate matches:\n"
                  )
                }
                else -> {
                  append("\n\nHere are some approximate matches:\n")
                }
              }
              append(
                formatResultsBySemanticRoot(
                  this@Handler.context.project,
                  groupedResults(approxResultsInResponse),
                )
              )
            }
          }
          .trim()

      // Each shown file becomes a SearchResult whose isExactMatch flag agrees with the section it
      // was printed in.
      val response =
        Response.success(responseText).also { response ->
          _searchResults.value =
            resultsToProcess.map { vFile ->
              SearchResult(
                vFile.isDirectory,
                vFile.path,
                vFile.projectRelativePath(context.project),
                isExactMatch = exactResultsInResponse.contains(vFile),
              )
            }
        }

      return response
    }

    /**
     * Files are grouped by repository path for formatResultsBySemanticRoot. Directories get a
     * trailing slash, so a directory at /p/src is listed as "/p/src/".
     */
    private fun groupedResults(files: List<VirtualFile>) =
      files
        .groupBy { context.project.getRepositoryPath(it) }
        .mapValues { (_, group) ->
          group.map {
            FindFileResult("${it.path}${if (it.isDirectory) "/" else ""}")
          }
        }
  }
}
