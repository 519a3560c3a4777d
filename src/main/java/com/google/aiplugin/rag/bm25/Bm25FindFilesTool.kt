/*
 * Implements the "find_files" agent tool by merging a name or glob file lookup with a BM25 keyword
 * search over the shared RAG index. createHandler uses the BM25-backed Handler only when the
 * RagIndexer instance is a Bm25Indexer, and otherwise falls back to the plain FindFilesHandler.
 * Handler.run records the arguments, collects both ranked lists, fuses and truncates them, and
 * reports metrics. It then splits the returned files into exact matches, which are those found by
 * the name lookup, and approximate matches, which come only from BM25. When the fused list is
 * longer than the response limit, the full list is written to session storage and only a prefix is
 * returned.
 */
package com.google.aiplugin.rag.bm25

import com.google.aiplugin.agents.projectRelativePath
import com.google.aiplugin.agents.tools.search.FindFileResult
import com.google.aiplugin.agents.tools.search.FindFilesArgs
import com.google.aiplugin.agents.tools.search.FindFilesHandler
import com.google.aiplugin.agents.tools.search.FindFilesPayload
import com.google.aiplugin.agents.tools.search.FindFilesTool
import com.google.aiplugin.agents.tools.search.MAX_SEARCH_RESULTS_IN_RESPONSE
import com.google.aiplugin.agents.tools.search.MAX_SEARCH_TOOL_RESULTS
import com.google.aiplugin.agents.tools.search.SearchResult
import com.google.aiplugin.agents.tools.search.formatResultsBySemanticRoot
import com.google.aiplugin.agents.tools.search.getRepositoryPath
import com.google.aiplugin.agents.tools.search.writePlainText
import com.google.aiplugin.rag.internal.RagIndexer
import com.google.aiplugin.rag.internal.reportBm25FindFilesToolMetrics
import com.google.studiobot.agentsdk.tools.Tool
import com.google.studiobot.agentsdk.tools.ToolCallPayload
import com.google.studiobot.agentsdk.tools.ToolContext
import com.google.studiobot.agentsdk.tools.ToolDescription
import com.google.studiobot.agentsdk.tools.ToolHandler
import com.google.studiobot.agentsdk.tools.ToolResult
import com.google.studiobot.agentsdk.trajectory.MutableToolCallStep
import com.google.studiobot.agentsdk.trajectory.Trajectory
import com.google.studiobot.datamodel.tools.Response
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.vfs.VfsUtilCore
import com.intellij.openapi.vfs.VirtualFile
import kotlinx.serialization.KSerializer

/**
 * Tool that finds files by matching their names or paths against a query string.
 */
@ToolDescription(
    summary = "Returns the absolute paths to files whose names or paths match the given query.",
    description =
        "Finds all files in the project whose names contain the specified string (case-insensitive).",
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
    description =
        "A formatted plain text string with search results grouped by semantic root (Project source, Gradle, Android SDK) where each entry includes the file path.",
)
/**
 * maxResults caps both the name lookup and the fused list, while maxResultsInResponse caps how
 * many of those files appear in the response text and the final payload.
 */
public class Bm25FindFilesTool(
    private val maxResults: Int = MAX_SEARCH_TOOL_RESULTS,
    private val maxResultsInResponse: Int = MAX_SEARCH_RESULTS_IN_RESPONSE,
) : Tool<FindFilesArgs>, FindFilesTool {
    override val name: String = "find_files"

    // Pairs this tool with FindFilesPayload when a call step is serialized.
    override val serializationId: String = "FindFilesPayload_Bm25FindFilesTool_v1"

    override val payloadSerializer: KSerializer<out ToolCallPayload<FindFilesArgs>>
        get() = FindFilesPayload.serializer()

    // The indexer type is checked on every call, so whichever RagIndexer instance exists at that
    // moment decides which handler runs.
    override fun createHandler(context: ToolContext, args: FindFilesArgs): ToolHandler {
        val indexer = RagIndexer.getInstance()
        return if (indexer is Bm25Indexer) {
            Handler(context, args, indexer, maxResults, maxResultsInResponse)
        } else {
            FindFilesHandler(context, args)
        }
    }

    public class Handler(
        public val context: ToolContext,
        public val args: FindFilesArgs,
        public val indexer: Bm25Indexer,
        public val maxResults: Int,
        public val maxResultsInResponse: Int,
    ) : ToolHandler {
        private val logger = Logger.getInstance(Handler::class.java)

        /**
         * Steps run in order: name lookup, BM25 search, directory filter, score filter, fusion,
         * metrics, overflow file, response text and payload.
         */
        override suspend fun run(step: MutableToolCallStep, trajectory: Trajectory) {
            // Stores just the arguments first, so the step carries the query even if a later step
            // throws before the final payload update.
            step.updatePayload(FindFilesPayload(args))
            // Exact matches from the name or glob lookup, limited to maxResults and to
            // args.directory when one is given.
            val foundFiles: List<VirtualFile> =
                FindFilesTool.findFiles(
                    context.permissionChecker,
                    args.query,
                    context.project,
                    maxResults,
                    args.directory,
                )
            // A null result means the query yields no usable terms, and BM25 then adds nothing.
            val queryTerms = buildQueryTerms(args.query)

            // BM25 results, restricted to the requested directory if one is given
            val rawFilesSearchedByBm25: List<VirtualFile> =
                if (queryTerms == null) {
                    emptyList()
                } else {
                    val searchQuery = buildSearchQuery(indexer, queryTerms, includeImport = true)
                    val bm25Results = searchByBm25(context.project, indexer, logger, searchQuery).map { it.virtualFile }
                    // An empty directory string means the whole project is searched.
                    if (args.directory.isNotEmpty()) {
                        val dir = FindFilesTool.findDirectory(context.permissionChecker, context.project, args.directory)
                        // If the directory cannot be resolved, BM25 adds nothing instead of
                        // returning files from the whole project.
                        if (dir == null) {
                            emptyList()
                        } else {
                            // With strict set to false, a BM25 hit that is the directory itself is
                            // kept along with its descendants.
                            bm25Results.filter { file -> VfsUtilCore.isAncestor(dir, file, false) }
                        }
                    } else {
                        bm25Results
                    }
                }
            // Filter BM25 results by score threshold
            val filesSearchedByBm25: List<VirtualFile> =
                if (queryTerms != null) {
                    // The name-lookup results are passed in as well, and a null return is treated
                    // as no BM25 results.
                    filterFilesByScoreThreshold(queryTerms, rawFilesSearchedByBm25, foundFiles) ?: emptyList()
                } else {
                    emptyList()
                }
            // The two lists are fused before truncation, so the cap applies to the combined
            // ranking and not to either source alone.
            val merged: List<VirtualFile> =
                reciprocalRankFusion(listOf(filesSearchedByBm25, foundFiles)).take(maxResults)
            // These counts show how many files from each source survived truncation. A file found
            // by both sources is counted in both, so the two counts can add up to more than
            // merged.size.
            val bm25SearchCount = filesSearchedByBm25.count { it in merged }
            val findFilesSearchCount = foundFiles.count { it in merged }
            reportBm25FindFilesToolMetrics(
                mergedFiles = merged.size,
                bm25Files = bm25SearchCount,
                findFilesFiles = findFilesSearchCount,
                indexSize = indexer.numberOfIndexedDocs,
            )

            // When the results don't fit in the response, the full list is written to a file
            val (searchResults, fileContainingFullResults) =
                if (merged.size > maxResultsInResponse) {
                    // For example, with 120 merged files and a limit of 50, the file holds all 120
                    // paths, one per line, and the response shows the first 50.
                    val searchResultsToSaveToFile = merged
                    try {
                        val fullResultsFileIdentifier =
                            writePlainText(
                                context.sessionStorage,
                                step,
                                searchResultsToSaveToFile.map { it.path },
                            )
                        val searchResults = searchResultsToSaveToFile.take(maxResultsInResponse)
                        Pair(searchResults, fullResultsFileIdentifier)
                    } catch (e: Exception) {
                        logger.error("Failed to write full BM25 search results to file", e)
                        val searchResults = searchResultsToSaveToFile.take(maxResultsInResponse)
                        Pair(searchResults, null)
                    }
                } else {
                    Pair(merged, null)
                }

            // Categorize results for response formatting
            val exactResultsInResponse = searchResults.filter { it in foundFiles }
            val approxResultsInResponse = searchResults.filter { it !in foundFiles }

            // After the text is built, trim removes the leading blank lines added by the
            // separators when nothing comes before them. An empty result becomes "No files found".
            val responseText = buildString {
                // This uses the same condition as the overflow split above, so the header appears
                // exactly when the shown list is a prefix of the full one.
                if (merged.size > maxResultsInResponse) {
                    append("There are ${merged.size} results. ")
                    if (fileContainingFullResults != null) {
                        append("You can obtain the full list by reading this file:\n")
                        append("$fileContainingFullResults\n")
                    }
                    append("Here are the first $maxResultsInResponse results:\n\n")
                }
                // Results are grouped by repository root before formatting, and directories get a
                // trailing slash so they can be told apart from files.
                if (exactResultsInResponse.isNotEmpty()) {
                    append(
                        formatResultsBySemanticRoot(
                            context.project,
                            exactResultsInResponse
                                .groupBy { context.project.getRepositoryPath(it) }
                                .mapValues { (_, files) ->
                                    files.map { file ->
                                        FindFileResult(
                                            path = file.path + if (file.isDirectory) "/" else "",
                                        )
                                    }
                                }
                        )
                    )
                }
                if (approxResultsInResponse.isNotEmpty()) {
                    // The first and last branches print the same separator. The "no exact match"
                    // wording appears only when no name-lookup file survived fusion. It does not
                    // appear when exact files exist but fall beyond the response prefix.
                    when {
                        exactResultsInResponse.isNotEmpty() -> {
                            append("\n\nHere are some approximate matches:\n")
                        }
                        findFilesSearchCount == 0 -> {
                            append(
                                "We did not find an exact match for the file name in this project. " +
                                "But here are some approximate matches:\n"
                            )
                        }
                        else -> {
                            append("\n\nHere are some approximate matches:\n")
                        }
                    }
                    append(
                        formatResultsBySemanticRoot(
                            context.project,
                            approxResultsInResponse
                                .groupBy { context.project.getRepositoryPath(it) }
                                .mapValues { (_, files) ->
                                    files.map { file ->
                                        FindFileResult(
                                            path = file.path + if (file.isDirectory) "/" else "",
                                        )
                                    }
                                }
                        )
                    )
                }
            }.trim().ifEmpty { "No files found" }

            // The response text includes only the truncated prefix. The full list can be reached
            // only through the overflow file path.
            step.setResponse(Response.success(responseText))
            // This replaces the earlier arguments-only payload with the returned files, each
            // flagged as exact or approximate. The last argument is true when any name-lookup file
            // survived in the merged list.
            step.updatePayload(
                FindFilesPayload(
                    args,
                    searchResults.map { file ->
                        SearchResult(
                            isDirectory = file.isDirectory,
                            absoluteFilePath = file.path,
                            projectRelativePath = file.projectRelativePath(context.project),
                            isExactMatch = file in exactResultsInResponse,
                        )
                    },
                    findFilesSearchCount > 0,
                ),
            )
        }
    }
}
