/*
 * Consumes rank-tagged BM25 results from a shared input channel, attaches matching text and
 * absolute and repository-relative paths, and forwards each as a processed item. Several workers
 * can drain one input channel together, sharing the activeWorkers counter, which must start at the
 * worker count. Each loop ends only when the input channel is closed.
 */
package com.google.aiplugin.rag.bm25

import com.google.aiplugin.agents.tools.search.getRepositoryPath
import org.apache.lucene.search.Query
import com.google.aiplugin.rag.internal.MatchingFile
import com.google.aiplugin.rag.processing.Bm25SearchResult
import com.intellij.openapi.application.readAction
import kotlinx.coroutines.channels.Channel
import java.util.concurrent.atomic.AtomicInteger

private suspend fun processSearchResultsWorker(
  rawChannel: Channel<Pair<Int, Bm25SearchResult>>,
  handler: Bm25SearchTool.Handler,
  indexer: Bm25Indexer,
  query: Query,
  processedChannel: Channel<Bm25SearchTool.Handler.ProcessedItem>,
  activeWorkers: AtomicInteger
) {
  try {
    for ((index, result) in rawChannel) {
      val filePath = result.virtualFile

      // Only results ranked below maxResultsInResponse get snippet extraction; with a limit of 5,
      // index 5 onward keeps empty text.
      val matchingText = if (index < handler.maxResultsInResponse) {
        Bm25SearchTool.Companion.getMatchingText(indexer, query, filePath, handler.logger) ?: ""
      } else {
        ""
      }

      // Path lookups run under an IntelliJ read action, which grants read access to platform
      // state.
      val (filePathString, filepathRepoRelative) = readAction {
        val filePathString = filePath.path
        val filepathRepoRelative = getRepositoryPath(handler.context.project, filePath)
        filePathString to filepathRepoRelative
      }

      val searchResult = result.copy(matchingText = matchingText)
      val matchingFile = MatchingFile(
        filePathAbsolute = filePathString,
        filePathRelative = filepathRepoRelative,
        matchingText = matchingText
      )
      processedChannel.send(
        Bm25SearchTool.Handler.ProcessedItem(
          index,
          filePathString,
          searchResult,
          matchingFile
        )
      )
    }
  } finally {
    // The last worker to finish closes the output channel.
    if (activeWorkers.decrementAndGet() == 0) {
      processedChannel.close()
    }
  }
}
