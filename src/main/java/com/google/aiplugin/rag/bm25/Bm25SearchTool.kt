/*
 * Runs a BM25 code search over a Lucene index for an agent tool call and turns the hits into
 * snippet previews. Handler.run builds one query over the path and contents fields, searches and
 * reranks, then hands the hits to a sender coroutine and sixteen workers that compute a
 * highlighted snippet and content root for each file, while a monitor job publishes partial
 * results to the step payload. Collected items are re-sorted into reranked order, written as the
 * final payload, reported as metrics and formatted into the response. When the response limits cut
 * results off, every result is also written to a plain text file whose path goes into the
 * response.
 */
package com.google.aiplugin.rag.bm25

import com.google.aiplugin.agents.tools.search.MAX_SEARCH_RESULTS_IN_RESPONSE
import com.google.aiplugin.agents.tools.search.MAX_SEARCH_TOOL_RESULTS
import com.google.aiplugin.agents.tools.search.SearchResult
import com.google.aiplugin.agents.tools.search.createMonitorJob
import com.google.aiplugin.agents.tools.search.formatSearchResults
import com.google.aiplugin.agents.tools.search.takeElementsNotExceedingCharsLimit
import com.google.aiplugin.agents.tools.search.writePlainText
import org.apache.lucene.index.IndexReader
import org.apache.lucene.queryparser.classic.ParseException
import org.apache.lucene.queryparser.classic.QueryParser
import org.apache.lucene.search.BooleanClause
import org.apache.lucene.search.BooleanQuery
import org.apache.lucene.search.IndexSearcher
import org.apache.lucene.search.Query
import org.apache.lucene.search.highlight.Highlighter
import org.apache.lucene.search.highlight.NullFragmenter
import org.apache.lucene.search.highlight.QueryScorer
import org.apache.lucene.search.highlight.SimpleHTMLFormatter
import com.google.aiplugin.rag.internal.MatchingFile
import com.google.aiplugin.rag.internal.RagIndexer
import com.google.aiplugin.rag.internal.RagSearchToolResult
import com.google.aiplugin.rag.internal.reportRagToolError
import com.google.aiplugin.rag.internal.reportRagToolMetrics
import com.google.aiplugin.rag.lucene.getVersion
import com.google.aiplugin.rag.lucene.getVirtualFileIdForDoc
import com.google.aiplugin.rag.processing.Bm25SearchResult
import com.google.aiplugin.rag.processing.RagReranker
import com.google.aiplugin.rag.processing.findVirtualFileById
import com.google.studiobot.agentsdk.tools.Tool
import com.google.studiobot.agentsdk.tools.ToolArgument
import com.google.studiobot.agentsdk.tools.ToolContext
import com.google.studiobot.agentsdk.tools.ToolDescription
import com.google.studiobot.agentsdk.tools.ToolHandler
import com.google.studiobot.agentsdk.tools.ToolResult
import com.google.studiobot.agentsdk.trajectory.MutableToolCallStep
import com.google.studiobot.agentsdk.trajectory.Trajectory
import com.google.studiobot.agentsdk.utils.projectRelativePath
import com.google.studiobot.datamodel.tools.Response
import com.google.studiobot.datamodel.tools.ToolExecutionStatus
import com.intellij.openapi.application.readAction
import com.intellij.openapi.diagnostic.ControlFlowException
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.progress.Cancellation
import com.intellij.openapi.project.Project
import com.intellij.openapi.roots.GeneratedSourcesFilter
import com.intellij.openapi.roots.ProjectFileIndex
import com.intellij.openapi.vfs.VirtualFile
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.atomic.AtomicInteger
import kotlin.math.min
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import org.jetbrains.annotations.VisibleForTesting

/**
 * The instructions promise one result per line in the overflow file; toResponse writes each
 * matching file as a single "path: text" line to keep that true.
 */
@ToolDescription(
  summary = "Searches an index of the user's code base",
  description =
    "The index is created by Lucene, and contains a field for the file name and one for its contents.",
  instructions =
    """
This tool uses BM25 based on Apache Lucene, so it is powerful for fuzzy search when you
do not know the exact symbols or matching strings to search. Use this tool when answering the
user's query requires first searching through the codebase in natural language. When using this
tool, if there are not enough relevant results, consider widening the search terms and search again.

If the search results exceed the response limit, the tool dumps all overflowed results into a plain text file, and specifies the file's absolute path in the response. Since each line in this plain text file represents exactly one search result, you can read the file in specific line ranges to implement pagination.


The plain text file output format:
<file_path>: <matching_text>
Example:
/path/to/src/MainActivity.kt: class MainActivity : AppCompatActivity() {}
""",
  examples = [],
)
@ToolResult(
  description =
    "A formatted plain text string with search results grouped by " +
      "semantic root (Project source, Gradle, Android SDK) where each entry includes the " +
      "file path and search result previews for that file.",
)
/**
 * maxResults caps how many reranked hits get snippets at all, while maxResultsInResponse caps how
 * many of those reach the payload and the response text.
 */
class Bm25SearchTool(
  private val maxResults: Int = MAX_SEARCH_TOOL_RESULTS,
  private val maxResultsInResponse: Int = MAX_SEARCH_RESULTS_IN_RESPONSE,
) : Tool<Bm25SearchTool.Args> {

  companion object {
    /**
     * Used both as the whole response when nothing matched and inside the placeholder snippet for
     * text files with no highlighted line.
     */
    @VisibleForTesting const val NO_MATCH_FOUND = "No matches found"

    /**
     * Marks entries in the overflow file whose snippet text is empty, so such lines still name the
     * file.
     */
    @VisibleForTesting const val SNIPPET_SKIPPED = "snippet skipped"

    /**
     * Stored as matchingText before snippets are computed and whenever getMatchingText returns
     * null.
     */
    private const val MATCHING_TEXT_NOT_POPULATED = ""

    /**
     * Each term is escaped so Lucene syntax characters are searched literally, and the terms are
     * joined with OR; for example ["foo", "a+b"] becomes "foo OR a\+b". The same string is parsed
     * against the path field and the contents field as two SHOULD clauses, so a document matches
     * when either field holds any term. An empty term list yields an empty string, and a
     * ParseException from either parse propagates to run, which answers with a malformed-call
     * error.
     */
    private fun buildSearchQuery(indexer: Bm25Indexer, terms: List<String>): Query {
      val booleanQuery = BooleanQuery.Builder()
      terms.joinToString(" OR ") { QueryParser.escape(it) }.let { query ->
        booleanQuery.add(
          QueryParser("vfile.path", indexer.analyzer).parse(query),
          BooleanClause.Occur.SHOULD,
        )
        booleanQuery.add(
          QueryParser("vfile.contents", indexer.analyzer).parse(query),
          BooleanClause.Occur.SHOULD,
        )
      }
      return booleanQuery.build()
    }

    /**
     * Classifies each matching file under a read action because the generated-source filters and
     * virtual file paths are read there; files absent from pathToFileMap are skipped.
     */
    private suspend fun reportMetrics(
      project: Project,
      matchingFiles: List<MatchingFile>,
      pathToFileMap: Map<String, Bm25SearchResult>,
      latencyMs: Long,
      totalIndexedDocsCount: Int,
    ) {
      val (resourceFilesCount, generatedFileCounts) =
        readAction {
          var resourceFilesCount = 0
          var generatedFileCount = 0
          matchingFiles.forEach { matchingFile ->
            val vFile = pathToFileMap[matchingFile.path]?.virtualFile ?: return@forEach
            // The generated check runs first, so a generated file under a res folder counts only
            // as generated, never as both.
            if (GeneratedSourcesFilter.isGeneratedSourceByAnyFilter(vFile, project)) {
              generatedFileCount++
            } else if (isResourceFile(vFile)) {
              resourceFilesCount++
            }
          }
          resourceFilesCount to generatedFileCount
        }

      reportRagToolMetrics(
        resultsCount = matchingFiles.size,
        resultsInResourceFile = resourceFilesCount,
        resultsInGeneratedFile = generatedFileCounts,
        latencyMs = latencyMs,
        indexedDocsCount = totalIndexedDocsCount,
      )
    }

    /**
     * Pure substring test on the absolute path; for example "/app/src/main/res/layout/a.xml"
     * counts, while "/app/src/main/resource.kt" does not because the slashes must surround the
     * folder name.
     */
    private fun isResourceFile(vFile: VirtualFile) =
      vFile.path.run {
        contains("/res/") || contains("/resources/") || contains("/assets/")
      }

    /**
     * Builds a snippet by running the query's scorer over the file line by line and joining the
     * best fragments. Returns null for directories, binary files and any thrown exception;
     * otherwise always a non-null string, either the joined highlight or a placeholder noting that
     * no line matched. A fresh index reader is opened for every file and closed by use.
     */
    internal suspend fun Bm25Indexer.getMatchingText(
      query: Query,
      virtualFile: VirtualFile,
      logger: Logger?,
    ): String? {
      try {
        return readAction {
          // Directories and binary files have no text lines to highlight, so they get no snippet
          // at all.
          if (virtualFile.isDirectory || virtualFile.fileType.isBinary) return@readAction null
          openIndexReader().use { index ->
            val scorer = QueryScorer(query, index, "vfile.contents")
            // Empty open and close tags keep the fragment plain text, without highlight markup.
            val formatter = SimpleHTMLFormatter("", "")
            val highlighter = Highlighter(formatter, scorer)
            // NullFragmenter keeps each line as a single fragment, so one fragment stands for one
            // matching line.
            highlighter.textFragmenter = NullFragmenter()
            // Scans at most the first 1000 lines (each cut to 1000 chars); the highlight is capped at 200 chars
            val highlight = StringBuilder(200)
            // Returning false from the callback stops the scan early; blank lines return true so
            // they are skipped without ending it.
            processFilePartially(virtualFile) { line ->
              if (line.isBlank()) return@processFilePartially true
              val fragment =
                highlighter.getBestFragment(analyzer, "vfile.contents", line)
              // A line with no scoring term yields a null fragment and adds nothing. Worked
              // example: with 190 chars held, the separator makes 194, still below 200, so the
              // next fragment is appended; on the following match the separator pushes past 200,
              // the scan stops, and take(200) trims the result.
              fragment?.run {
                if (highlight.isNotEmpty()) highlight.append(HIGHLIGHT_LINE_SEPARATOR)
                if (highlight.length >= 200) return@processFilePartially false
                highlight.append(fragment.trim())
              }
              true
            }
            // Text files with no highlighted line get this placeholder instead of null, so callers
            // can tell an unmatched scan apart from a failed one.
            if (highlight.isEmpty()) {
              "(Scanned first 1000 lines; $NO_MATCH_FOUND. Skipping further scan)"
            } else {
              highlight.toString().take(200)
            }
          }
        }
      } catch (e: Exception) {
        // After the error is reported, control falls through to the null return below.
        reportBm25SearchException(e, "Error getting search highlight", logger)
      }
      return null
    }

    private const val HIGHLIGHT_LINE_SEPARATOR = " .. "

    /**
     * Computes snippets one result at a time, in list order, and returns copies; a null snippet is
     * stored as the not-populated placeholder.
     */
    internal suspend fun List<Bm25SearchResult>.populateMatchingText(
      indexer: Bm25Indexer,
      query: Query,
      logger: Logger?,
    ) =
      map { result ->
        result.copy(
          matchingText =
            indexer.getMatchingText(query, result.virtualFile, logger) ?: MATCHING_TEXT_NOT_POPULATED
        )
      }

    /**
     * Scores with the indexer's own similarity so ranking follows its BM25 settings, and takes at
     * most 6400 hits in the order Lucene returns them. Each hit is mapped to its stored virtual
     * file id and resolved to a file under a read action; hits with no stored id or no resolvable
     * file are dropped. Any exception is reported and turns into an empty list.
     */
    internal suspend fun Bm25Indexer.bm25Search(
      query: Query,
      logger: Logger? = null,
    ): List<Bm25SearchResult> {
      try {
        return openIndexReader().use { index: IndexReader ->
          logger?.debug("Searching index version ${index.getVersion()}, #docs ${index.numDocs()}")

          val searcher = IndexSearcher(index)
          searcher.setSimilarity(similarity)

          val docs = searcher.search(query, 6400).scoreDocs
          val processedResults = mutableListOf<Bm25SearchResult>()
          docs.forEach { doc ->
            val result =
              readAction {
                val docId = searcher.storedFields().getVirtualFileIdForDoc(doc.doc)
                if (docId != null) {
                  val file = docId.findVirtualFileById(logger) ?: return@readAction null
                  // Snippets are not computed here; workers in processSearchResults fill them in
                  // later.
                  Bm25SearchResult(file, doc.score, MATCHING_TEXT_NOT_POPULATED)
                } else null
              }
            result?.run { processedResults.add(result) }
          }
          return processedResults
        }
      } catch (e: Exception) {
        reportBm25SearchException(e, "Error during BM25 search", logger)
      }
      return emptyList()
    }

    /**
     * ControlFlowException covers platform control-flow signals such as cancellation, which are
     * returned without logging or error reporting.
     */
    private fun reportBm25SearchException(e: Exception, msg: String, logger: Logger?) {
      if (e is ControlFlowException) return
      logger?.warn(msg, e)
      RagIndexer.getInstance().run {
        // The report names the active indexer's class and version when one exists, so errors can
        // be tied to an index build.
        val indexerInfo =
          if (this == null) "no indexer info" else "${this.javaClass.simpleName} $version"
        reportRagToolError("$indexerInfo\n$msg", e)
      }
    }

    /**
     * Feeds the first maxLines lines, each trimmed and then cut to maxChars, to process until it
     * returns false. Blank lines count toward maxLines.
     */
    private fun processFilePartially(
      virtualFile: VirtualFile,
      maxLines: Int = 1000,
      maxChars: Int = 1000,
      process: (line: String) -> Boolean,
    ) {
      // A cached document holds the editor's current text, including unsaved edits, which the file
      // on disk may not have yet.
      val psiDocument = FileDocumentManager.getInstance().getCachedDocument(virtualFile)
      if (psiDocument != null) { // Read from the cached document when one is loaded
        val lines = min(psiDocument.lineCount, maxLines)
        (0 until lines).forEach { i ->
          if (
            !process(
              psiDocument.charsSequence
                .subSequence(psiDocument.getLineStartOffset(i), psiDocument.getLineEndOffset(i))
                .trim()
                .take(maxChars)
                .toString()
            )
          )
            return
        }
        return
      }
      // Falls back to reading from disk in the file's own charset; lineSequence is lazy, so only
      // the lines actually consumed are read, and return@use closes the reader on an early stop.
      virtualFile.inputStream.reader(virtualFile.charset).buffered().use {
        it.lineSequence().map { line -> line.trim().take(maxChars) }.take(maxLines).forEach { line
          ->
          if (!process(line)) return@use
        }
      }
    }
  }

  // The SerialName fixes the serialized type name independently of the Kotlin class name.
  @Serializable
  @SerialName("Bm25SearchArgs")
  data class Args(
    @ToolArgument(description = "List of string terms that should be present in the file content.")
    val terms: List<String>
  )

  override val name: String = "code_search"

  override val serializationId = "SearchCodebasePayload_Bm25SearchTool_v1"

  // Each call gets its own Handler carrying the tool's two limits.
  override fun createHandler(context: ToolContext, args: Args) =
    Handler(context, args, maxResults, maxResultsInResponse)

  class Handler(
    val context: ToolContext,
    val args: Args,
    val maxResults: Int,
    val maxResultsInResponse: Int,
  ) : ToolHandler {

    // Order matters: an initial payload with only the args is published first, then the index is
    // searched, snippets are gathered, the final payload replaces any partial one, and metrics are
    // reported before the response is set. The measured latency spans search, reranking and
    // snippet extraction.
    override suspend fun run(step: MutableToolCallStep, trajectory: Trajectory) {
      step.updatePayload(SearchCodebasePayload(args))
      val indexer = RagIndexer.getInstance()
      // A null indexer or one of another kind fails the check, so the call ends with an error
      // response instead of searching.
      if (indexer !is Bm25Indexer) {
        logger.warn("Bm25 Indexer is not active")
        reportRagToolError("Bm25 Indexer is not active in code_search")
        return step.setResponse(
          Response.error("code search is disabled", ToolExecutionStatus.ERROR_OCCURRED)
        )
      }

      val t0 = System.currentTimeMillis()
      val (query, searchResults) =
        try {
          searchAndRerank(indexer)
        } catch (e: ParseException) {
          // A query that cannot be parsed is treated as a malformed call; only the first line of
          // the parser message is kept.
          return step.setResponse(
            Response.error(
              "terms ${args.terms} hold nothing to search for: ${e.message?.substringBefore('\n')}",
              ToolExecutionStatus.MALFORMATTED_TOOL_CALL,
            )
          )
        }
      // Setup producers and consumers to process search result -> updates the payload as results are processed
      val processedItemsAccumulator = ConcurrentLinkedQueue<ProcessedItem>()
      // Returns only after the processed channel is closed, so the queue then holds one item for
      // each result a worker finished.
      processSearchResults(step, indexer, query, searchResults, processedItemsAccumulator)
      // Sorting by index inside refine restores reranked order no matter which worker finished
      // first.
      val (pathToFileMap, result) = refine(processedItemsAccumulator.toList())
      updatePayload(step, result.matchingFiles, pathToFileMap)
      reportMetrics(
        context.project,
        result.matchingFiles,
        pathToFileMap,
        System.currentTimeMillis() - t0,
        indexer.numberOfIndexedDocs,
      )
      step.response = toResponse(result, context, step, maxResultsInResponse)
    }

    // Cancellation is checked after each expensive phase so a cancelled call stops before
    // reranking or snippet work. The cap to maxResults applies after reranking, so the reranker
    // sees every hit from the search.
    private suspend fun searchAndRerank(
      indexer: Bm25Indexer
    ): Pair<Query, List<Bm25SearchResult>> {
      val query = buildSearchQuery(indexer, args.terms)
      val searchResults = indexer.bm25Search(query, logger)
      Cancellation.checkCancelled()
      val rerankedResults = RagReranker.rerank(context.project, searchResults)
      Cancellation.checkCancelled()
      return query to rerankedResults.take(maxResults)
    }

    // Sorts items by their reranked position; when two items share a path, the map keeps the last
    // one while matchingFiles keeps both.
    private fun refine(
      items: Collection<ProcessedItem>
    ): Pair<Map<String, Bm25SearchResult>, RagSearchToolResult> {
      val items = items.sortedBy { it.index }
      val pathToFileMap = items.associateBy({ it.path }, { it.processedResult })
      val matchingFiles = items.map { it.matchingFile }
      val result = RagSearchToolResult(matchingFiles)
      return pathToFileMap to result
    }

    private suspend fun processSearchResults(
      step: MutableToolCallStep,
      indexer: Bm25Indexer,
      query: Query,
      results: List<Bm25SearchResult>,
      processedItemsAccumulator: ConcurrentLinkedQueue<ProcessedItem>,
    ) {
      // One sender feeds the raw results to 16 workers; a monitor job publishes partial results meanwhile
      val rawChannel: Channel<IndexedValue<Bm25SearchResult>> = Channel(capacity = Channel.UNLIMITED)
      // Both channels are unlimited, so neither the sender nor the workers suspend waiting on slow
      // consumers.
      val processedChannel: Channel<ProcessedItem> = Channel(capacity = Channel.UNLIMITED)
      val sender: Job = context.scope.launch { results.withIndex().forEach { rawChannel.send(it) } }
      // Closing the raw channel once the sender completes or is cancelled lets every worker's for
      // loop end.
      sender.invokeOnCompletion { rawChannel.close() }
      // The counter starts at the worker count and each worker decrements it in finally, so
      // exactly the last one to exit closes processedChannel and ends the collecting loop below.
      val activeWorkers = AtomicInteger(16)
      val workers =
        List(activeWorkers.get()) {
          context.scope.launch {
            try {
              for ((index, searchResult) in rawChannel) {
                val vFile = searchResult.virtualFile
                val matchingText =
                  indexer.getMatchingText(query, vFile, logger) ?: MATCHING_TEXT_NOT_POPULATED
                val contentRootPath =
                  readAction {
                      ProjectFileIndex.getInstance(context.project).getContentRootForFile(vFile)?.path
                    }
                    .orEmpty()
                processedChannel.send(
                  ProcessedItem(
                    index,
                    vFile.path,
                    searchResult.copy(matchingText = matchingText),
                    MatchingFile(
                      path = vFile.path,
                      matchingText = matchingText,
                      contentRootPath = contentRootPath,
                    ),
                  )
                )
              }
            } finally {
              // The last worker to finish closes the output channel
              if (activeWorkers.decrementAndGet() == 0) processedChannel.close()
            }
          }
        }
      // The monitor rebuilds the payload from a snapshot of the queue; the concurrent queue allows
      // that while the loop below keeps adding. createMonitorJob may return null, hence the safe
      // call when cancelling.
      val monitorJob =
        context.scope.createMonitorJob {
          val (pathToFileMap, result) = refine(processedItemsAccumulator.toList())
          updatePayload(step, result.matchingFiles, pathToFileMap)
        }
      // All jobs run in context.scope rather than this coroutine, so they are cancelled explicitly
      // here; after a normal finish they are already done, but if collecting is interrupted they
      // would otherwise keep running.
      try {
        for (item in processedChannel) processedItemsAccumulator.add(item)
      } finally {
        sender.cancel()
        workers.forEach { it.cancel() }
        monitorJob?.cancel()
      }
    }

    // Applies the same char-limit selection and count cap as toResponse, so the payload lists the
    // same entries the response shows. File lookups run in a read action because isDirectory and
    // projectRelativePath read the virtual file system.
    private suspend fun updatePayload(
      step: MutableToolCallStep,
      matchingFiles: List<MatchingFile>,
      pathToFileMap: Map<String, Bm25SearchResult>,
    ) {
      val results =
        matchingFiles
          .takeElementsNotExceedingCharsLimit { it.matchingText.length }
          .take(maxResultsInResponse)
      step.updatePayload(
        SearchCodebasePayload(
          args,
          readAction {
            results.map { matchingFile: MatchingFile ->
              val vFile: VirtualFile? = pathToFileMap[matchingFile.path]?.virtualFile
              SearchResult(
                vFile?.isDirectory ?: false,
                matchingFile.path,
                // Fall back to the absolute path when no virtual file is known
                vFile?.projectRelativePath(context.project) ?: matchingFile.path,
                text = matchingFile.matchingText,
              )
            }
          },
        )
      )
    }

    private val logger = Logger.getInstance(Handler::class.java)

    // Returns NO_MATCH_FOUND for an empty result. Otherwise the shown subset is grouped by content
    // root for formatSearchResults. When the subset is smaller than the full list, every matching
    // file, not only the overflowed ones, is written to the overflow file; for example 30 matches
    // with 20 shown give a 30-line file, and formatSearchResults receives the total of 30 with the
    // file.
    private fun toResponse(
      result: RagSearchToolResult,
      context: ToolContext,
      step: MutableToolCallStep,
      maxResultsInResponse: Int,
    ): Response {
      if (result.matchingFiles.isEmpty()) return Response.success(NO_MATCH_FOUND)

      val matchingFilesSubset =
        result.matchingFiles
          .takeElementsNotExceedingCharsLimit { it.matchingText.length }
          .take(maxResultsInResponse)
      val results =
        matchingFilesSubset.groupBy { it.contentRootPath }.mapValues { (_, matchingFiles) ->
          matchingFiles.map {
            Bm25ToolResult(
              path = it.path,
              results = listOf(Bm25ToolResult.ResultInPath(matchingText = it.matchingText)),
            )
          }
        }
      val overflowFile =
        if (result.matchingFiles.size > matchingFilesSubset.size) {
          writePlainText(
            context.sessionStorage,
            step,
            result.matchingFiles.map {
              "${it.path}${if (it.matchingText.isEmpty()) " ($SNIPPET_SKIPPED)" else ": ${it.matchingText}"}"
            },
          )
        } else null

      return Response.success(
        formatSearchResults(
          context.project,
          results,
          maxResultsInResponse,
          result.matchingFiles.size,
          overflowFile,
        )
      )
    }

    // index is the position in the reranked list and lets refine restore that order; path keys the
    // file map; processedResult and matchingFile carry the same snippet in the forms the payload
    // and response need.
    private data class ProcessedItem(
      val index: Int,
      val path: String,
      val processedResult: Bm25SearchResult,
      val matchingFile: MatchingFile,
    )
  }

  // Serializes the SearchCodebasePayload objects that run and updatePayload publish on the step.
  override val payloadSerializer get() = SearchCodebasePayload.serializer()
}
