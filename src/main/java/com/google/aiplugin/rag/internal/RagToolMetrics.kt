package com.google.aiplugin.rag.internal

import com.intellij.openapi.diagnostic.Logger

private val logger = Logger.getInstance("com.google.aiplugin.rag.internal.RagToolMetrics")

/** Records a failure of a code search tool. */
fun reportRagToolError(message: String, e: Throwable? = null) {
  logger.warn(message, e)
}

/** Records what one code search found and how long it took. */
fun reportRagToolMetrics(
  resultsCount: Int,
  resultsInResourceFile: Int,
  resultsInGeneratedFile: Int,
  latencyMs: Long,
  indexedDocsCount: Int,
) {
  logger.info(
    "code_search: $resultsCount results ($resultsInResourceFile in resources, " +
      "$resultsInGeneratedFile generated) in $latencyMs ms over $indexedDocsCount documents"
  )
}

/** Records what one BM25 find_files call found. */
fun reportBm25FindFilesToolMetrics(
  mergedFiles: Int,
  bm25Files: Int,
  findFilesFiles: Int,
  indexSize: Int,
) {
  logger.info(
    "find_files: $mergedFiles results ($bm25Files by BM25, $findFilesFiles by name) " +
      "over $indexSize documents"
  )
}
