/*
 * Exposes a Lucene BM25 search over the indexed code base as an agent tool, with one Handler
 * created per call. handle() checks that the active RagIndexer is a Bm25Indexer, builds an OR
 * query over the path and contents fields, searches, reranks and truncates the results. It then
 * fans them out to 16 coroutine workers that fetch snippets and paths in parallel, and re-sorts
 * what they return by the original rank. The sorted list feeds the UI through the searchResults
 * state flow, the metrics report and the reply, and results that do not fit in the reply are
 * written to a plain text file in session storage.
 */
package com.google.aiplugin.rag.bm25

import com.google.aiplugin.agents.BasicToolIcon
import com.google.aiplugin.agents.Response
import com.google.aiplugin.agents.Tool
import com.google.aiplugin.agents.ToolCallMetadata
import com.google.aiplugin.agents.ToolHandler
import com.google.aiplugin.agents.navigateToPath
import com.google.aiplugin.agents.projectRelativePath
import com.google.aiplugin.agents.tools.ToolArgument
import com.google.aiplugin.agents.tools.ToolContext
import com.google.aiplugin.agents.tools.ToolDescription
import com.google.aiplugin.agents.tools.ToolResult
import com.google.aiplugin.agents.tools.search.MAX_SEARCH_RESULTS_IN_RESPONSE
import com.google.aiplugin.agents.tools.search.MAX_SEARCH_TOOL_RESULTS
import com.google.aiplugin.agents.tools.search.SearchCodebaseToolHandler
import com.google.aiplugin.agents.tools.search.SearchResult
import com.google.aiplugin.agents.tools.search.formatSearchResults
import com.google.aiplugin.agents.tools.search.getRepositoryPath
import com.google.aiplugin.agents.tools.search.takeElementsNotExceedingCharsLimit
import com.google.aiplugin.agents.tools.search.writePlainTextV1
import org.apache.lucene.queryparser.classic.QueryParser
import org.apache.lucene.search.BooleanClause
import org.apache.lucene.search.BooleanQuery
import org.apache.lucene.search.Query
import com.google.aiplugin.rag.RagIndexerBundle
import com.google.aiplugin.rag.internal.MatchingFile
import com.google.aiplugin.rag.internal.RagIndexer
import com.google.aiplugin.rag.internal.RagSearchToolResult
import com.google.aiplugin.rag.internal.reportRagToolError
import com.google.aiplugin.rag.internal.reportRagToolMetrics
import com.google.aiplugin.rag.processing.Bm25SearchResult
import com.google.aiplugin.rag.processing.RagReranker
import com.intellij.openapi.application.readAction
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.progress.Cancellation
import com.intellij.openapi.project.Project
import com.intellij.openapi.roots.GeneratedSourcesFilter
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.util.concurrency.annotations.RequiresBackgroundThread
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.serialization.Serializable
import org.jetbrains.annotations.Nls

/**
 * Search tool based on Bm25 (matching path and contents)
 */
@ToolDescription(
  summary = "Searches an index of the user's code base",
  description = "The index is created by Lucene, and contains a field for the file name and one for its contents.",
  instructions = """This tool uses BM25 based on Apache Lucene, so it is powerful for fuzzy search when you
do not know the exact symbols or matching strings to search. Use this tool when answering the
user's query requires first searching through the codebase in natural language. When using this
tool, if there are not enough relevant results, consider widening the search terms and search again.

If the search results exceed the response limit, the tool dumps all overflowed results into a plain text file, and specifies the file's absolute path in the response. Since each line in this plain text file represents exactly one search result, you can read the file in specific line ranges to implement pagination.


The plain text file output format:
<file_path>: <matching_text>
Example:
/path/to/src/MainActivity.kt: class MainActivity : AppCompatActivity() {}""",
  examples = [],
)
/**
 * maxResults caps how many reranked results are kept, and maxResultsInResponse caps how many get
 * snippets and appear in the reply; both are passed unchanged to every Handler.
 */
@ToolResult(description = "A formatted plain text string with search results grouped by semantic root (Project source, Gradle, Android SDK) where each entry includes the file path and search result previews for that file.")
open class Bm25SearchToolV1(
  private val maxResults: Int = MAX_SEARCH_TOOL_RESULTS,
  private val maxResultsInResponse: Int = MAX_SEARCH_RESULTS_IN_RESPONSE,
) : Tool<Bm25SearchToolV1.Args> {

  /**
   * The same string labels the overflow file that toResponse writes to session storage.
   */
  override val name: String = "code_search"
  override val icon = BasicToolIcon.SEARCH

  @Nls
  override fun getRunningDisplayText(args: Args): String = RagIndexerBundle.message("sml.studiobot.indexer.tool.bm25Search.running")
  @Nls
  override fun getCompletedDisplayText(args: Args): String = RagIndexerBundle.message("sml.studiobot.indexer.tool.bm25Search.completed")

  /**
   * Each call gets a fresh Handler, so its search results flow is never shared between calls.
   */
  override fun createHandler(context: ToolContext, args: Args): Handler {
    return Handler(context, args, maxResults, maxResultsInResponse)
  }

  /**
   * Returns null, so no handler is rebuilt for an earlier call from its stored response and
   * metadata.
   */
  @RequiresBackgroundThread
  override suspend fun restoreHandler(
    project: Project,
    args: Args,
    response: Response,
    metadata: ToolCallMetadata,
  ): ToolHandler? {
    return null
  }

  /**
   * Blank entries in terms are dropped when the query is built, and a list with no usable terms
   * gives a query with no clauses.
   */
  @Serializable
  data class Args(
    @ToolArgument(description = "List of string terms that should be present in the file content.") val terms: List<String>,
  )

  class Handler(
    val context: ToolContext,
    val args: Args,
    val maxResults: Int,
    val maxResultsInResponse: Int,
  ) : SearchCodebaseToolHandler {
    private val logger = Logger.getInstance(Handler::class.java)

    override val terms: List<String> = args.terms

    /**
     * Starts empty and is written only by updateSearchResults, while callers see the read-only
     * searchResults view.
     */
    private val _searchResults = MutableStateFlow<List<SearchResult>>(emptyList())
    override val searchResults: StateFlow<List<SearchResult>> = _searchResults.asStateFlow()

    /**
     * Clicking a result navigates to its absolute path within the handler's project.
     */
    override val onResultClick: (SearchResult) -> Unit = {
      navigateToPath(context.project, it.absoluteFilePath)
    }

    /**
     * Runs search and rerank, parallel processing, the UI update, metrics and formatting strictly
     * in that order, because each step consumes the previous step's output.
     */
    override suspend fun handle(): Response {
      val indexer = RagIndexer.getInstance()
      // Any other indexer type produces an error response without running a search.
      if (indexer !is Bm25Indexer) {
        logger.warn("Bm25 Indexer is not active")
        reportRagToolError("Bm25 Indexer is not active in code_search")
        return Response.error("code search is disabled", Response.ToolExecutionStatus.ERROR_OCCURRED)
      }

      // The measured time covers search, reranking, processing and the UI update, but not the
      // metrics report.
      val start = System.currentTimeMillis()

      val (query, bm25Results) = searchAndRerank(indexer)

      val (pathToFileMap, processedResult) = processSearchResults(indexer, query, bm25Results)
      val matchingFiles = processedResult.matchingFiles

      updateSearchResults(matchingFiles, pathToFileMap)

      val millis = System.currentTimeMillis() - start
      reportMetrics(context.project, matchingFiles, pathToFileMap, millis, indexer.numberOfIndexedDocs)

      return toResponse(processedResult, context, maxResultsInResponse)
    }

    /**
     * The cancellation checks stop the call before reranking and before processing begins.
     * Truncation to maxResults happens after reranking, so the reranker sees every BM25 hit.
     */
    private suspend fun searchAndRerank(indexer: Bm25Indexer): Pair<Query, List<Bm25SearchResult>> {
      // Build query and search
      val query = buildSearchQuery(indexer, args.terms)
      // bm25Search and getMatchingText are called within Bm25SearchTool's scope, which is why both
      // are wrapped in with(Bm25SearchTool).
      val bm25Results = with(Bm25SearchTool) { indexer.bm25Search(query, logger) }

      Cancellation.checkCancelled()

      val rerankedResults = RagReranker.rerank(context.project, bm25Results)

      Cancellation.checkCancelled()

      return query to rerankedResults.take(maxResults)
    }

    /**
     * Returns the processed results keyed by absolute path, together with the MatchingFile list in
     * rank order.
     */
    private suspend fun processSearchResults(
      indexer: Bm25Indexer,
      query: Query,
      results: List<Bm25SearchResult>
    ): Pair<Map<String, Bm25SearchResult>, RagSearchToolResult> =
      coroutineScope {
        /**
         * Internal representation of a document result with additional processing information.
         *
         * @property index The position of the result in the original result set
         * @property path The absolute path to the source file
         * @property processedResult The BM25 search result containing matching text
         * @property matchingFile Lightweight representation of the matching file for final response
         */
        data class ProcessedItem(
          val index: Int,
          val path: String,
          val processedResult: Bm25SearchResult,
          val matchingFile: MatchingFile
        )

        // Unlimited capacity means neither the producer nor the workers suspend on send.
        val rawChannel = Channel<Pair<Int, Bm25SearchResult>>(Channel.UNLIMITED)
        val processedChannel = Channel<ProcessedItem>(Channel.UNLIMITED)

        // The channel is closed when the producer completes, even if it fails, so the workers' for
        // loops terminate instead of waiting forever.
        launch {
          results.forEachIndexed { index, result ->
            rawChannel.send(index to result)
          }
        }.invokeOnCompletion { rawChannel.close() }

        // The counter starts at the worker count. The worker that brings it to zero closes
        // processedChannel, which ends the collecting loop below; this happens in finally, so it
        // also runs if a worker throws.
        val activeWorkers = AtomicInteger(16)
        repeat(16) {
          launch {
            try {
              for ((index, result) in rawChannel) {
                val virtualFile = result.virtualFile
                var matchingText: String? = null
                // Only the top ranks fetch a snippet. With maxResultsInResponse = 10, indices 0 to
                // 9 get matching text and index 10 onward gets an empty string.
                if (index < maxResultsInResponse) {
                  // get matching text for top results only
                  matchingText =
                    with(Bm25SearchTool) { indexer.getMatchingText(query, virtualFile, logger) }
                }
                // The file path and repository path are read inside a read action, because both
                // consult the virtual file system.
                val (path, repoPath) = readAction {
                  virtualFile.path to context.project.getRepositoryPath(virtualFile)
                }
                // A missing snippet becomes an empty string in both the copied result and the
                // MatchingFile, so later length checks never see null.
                processedChannel.send(
                  ProcessedItem(
                    index,
                    path,
                    result.copy(matchingText = matchingText ?: ""),
                    MatchingFile(path, matchingText ?: "", repoPath)
                  )
                )
              }
            } finally {
              if (activeWorkers.decrementAndGet() == 0) processedChannel.close()
            }
          }
        }

        // Workers finish out of order, so sorting by the original index restores the reranked
        // order.
        val processedItems = buildList {
          for (item in processedChannel) add(item)
        }.sortedBy { it.index }

        // If two results share a path, associate keeps the later one.
        val resultsByPath = processedItems.associate { it.path to it.processedResult }
        val allMatchingFiles = processedItems.map { it.matchingFile }

        return@coroutineScope resultsByPath to RagSearchToolResult(allMatchingFiles)
      }


    private suspend fun updateSearchResults(
      matchingFiles: List<MatchingFile>,
      pathToFileMap: Map<String, Bm25SearchResult>,
    ) {
      // Items are trimmed first by total snippet length and then by count. This is the same
      // selection toResponse makes, so the UI and the reply list the same files.
      val resultsInResponseList =
        matchingFiles.takeElementsNotExceedingCharsLimit { it.matchingText.length }
          .take(maxResultsInResponse)

      // Runs in a read action because isDirectory and projectRelativePath touch the VFS. A path
      // missing from the map falls back to the absolute path with isDirectory false.
      _searchResults.value = readAction {
        resultsInResponseList.map { matchingFile ->
          val result = pathToFileMap[matchingFile.path]
          val vFile = result?.virtualFile
          val isDirectory = vFile?.isDirectory ?: false
          SearchResult(
            isDirectory = isDirectory,
            absoluteFilePath = matchingFile.path,
            projectRelativePath = vFile?.projectRelativePath(context.project) ?: matchingFile.path,
            text = matchingFile.matchingText,
          )
        }
      }
    }

    private fun toResponse(
      result: RagSearchToolResult,
      context: ToolContext,
      maxResultsInResponse: Int
    ): Response {
      // Respond to LLM
      if (result.matchingFiles.isEmpty()) {
        // An empty result returns early, so no overflow file is written.
        return Response.success("No matches found")
      }

      val resultsInResponseList =
        result.matchingFiles.takeElementsNotExceedingCharsLimit { it.matchingText.length }
          .take(maxResultsInResponse)

      // Files are grouped by the content root path derived from the repository path, and each file
      // contributes one ResultInPath holding its snippet.
      val resultsByRoot = buildMap {
        for ((resultKey, items) in resultsInResponseList.groupBy { it.contentRootPath }) {
          put(
            resultKey,
            items.map { matchingFile ->
              Bm25ToolResult(
                path = matchingFile.path,
                results = listOf(Bm25ToolResult.ResultInPath(matchingText = matchingFile.matchingText)),
              )
            }
          )
        }
      }

      // The file is written only when some matches were dropped, and it then lists every match,
      // including the ones shown. For example, with 30 matches and 10 shown, all 30 lines are
      // written. Empty snippets are marked " (snippet skipped)".
      val file = if (result.matchingFiles.size > resultsInResponseList.size) {
        val lines = result.matchingFiles.map {
          val matchingText = if (it.matchingText.isEmpty()) " (snippet skipped)" else ": ${it.matchingText}"
          "${it.path}${matchingText}"
        }
        writePlainTextV1(context.sessionStorage, "code_search", lines)
      } else null

      // maxResults here is the total number of matching files, not the constructor limit.
      return Response.success(
        formatSearchResults(
          project = context.project,
          results = resultsByRoot,
          maxResultsInResponse = maxResultsInResponse,
          maxResults = result.matchingFiles.size,
          fileContainingFullResults = file,
        )
      )
    }
  }

  companion object {

    /**
     * Build search query using OR between terms and fields.
     */
    private fun buildSearchQuery(indexer: Bm25Indexer, terms: List<String>): Query {
      // When no usable terms remain, this empty builder is returned, giving a query with no
      // clauses.
      val booleanQuery = BooleanQuery.Builder()

      // Each term is escaped so that query syntax inside it is matched literally. For example,
      // ["foo", "a:b"] becomes foo OR a\:b.
      // Blank terms are dropped, and operator words are escaped so they are matched as terms.
      val query: String = terms.filter { it.isNotBlank() }.joinToString(" OR ", transform = {term -> escapeTerm(term)})
      if (query.isEmpty()) return booleanQuery.build()

      // The same escaped string is parsed against both fields as SHOULD clauses, so a document can
      // match on its path, its contents or both.
      val filePathParser = QueryParser("vfile.path", indexer.analyzer)
      val filePathQuery = filePathParser.parse(query)
      booleanQuery.add(filePathQuery, BooleanClause.Occur.SHOULD)

      val contentParser = QueryParser("vfile.contents", indexer.analyzer)
      val fileContentsQuery = contentParser.parse(query)
      booleanQuery.add(fileContentsQuery, BooleanClause.Occur.SHOULD)

      return booleanQuery.build()
    }

    /**
     * Counts generated and resource files among the results, and reports them with the result
     * count, the elapsed time and the indexed document count.
     */
    private suspend fun reportMetrics(
      project: Project,
      results: List<MatchingFile>,
      pathToFileMap: Map<String, Bm25SearchResult>,
      millis: Long,
      totalIndexedDocs: Int
    ) {
      val (resourceCount, generatedFiles) = readAction {
        var resourceCount = 0
        var generatedFiles = 0

        results.forEach { matchingFile ->
          pathToFileMap[matchingFile.path]?.let {
            // Results with no virtual file are not counted. The generated check runs first, so a
            // generated file under /res/ is counted only as generated.
            val vFile = it.virtualFile ?: return@forEach

            if (GeneratedSourcesFilter.isGeneratedSourceByAnyFilter(vFile, project)) {
              generatedFiles++
              return@forEach
            }

            if (isResourceFile(vFile)) {
              resourceCount++
              return@forEach
            }
          }
        }
        resourceCount to generatedFiles
      }

      reportRagToolMetrics(results.size, resourceCount, generatedFiles, millis, totalIndexedDocs)
    }

    /**
     * QueryParser.escape escapes the syntax characters, and the regex then puts a backslash before
     * the whole words AND, OR and NOT. For example, "A OR B" becomes "A \OR B", so the operator
     * word is matched as a term.
     */
    private fun escapeTerm(term: String): String =
      QueryParser.escape(term).replace(Regex("\\b(AND|OR|NOT)\\b"), "\\\\$1")

    /**
     * A plain substring test on the path. For example, "/app/src/main/res/layout/x.xml" counts as
     * a resource file, while a path ending in "/res" without a trailing slash does not.
     */
    private fun isResourceFile(vFile: VirtualFile): Boolean {
      val path = vFile.path
      return path.contains("/res/") ||
             path.contains("/resources/") ||
             path.contains("/assets/")
    }

  }
}
