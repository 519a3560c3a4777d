package com.google.aiplugin.rag.bm25

import com.google.aiplugin.agents.tools.search.SearchToolResult

/** The code search hits in the file at [path]. */
data class Bm25ToolResult(override var path: String, override val results: List<ResultInPath>) :
  SearchToolResult<Bm25ToolResult.ResultInPath> {
  /** The matching lines of one hit, joined by " .. ". */
  data class ResultInPath(val matchingText: String)

  override fun formatAllResults(indentation: String): String = buildString {
    results
      .filter { it.matchingText.isNotBlank() }
      .forEach { appendLine(it.matchingText.trim().prependIndent(indentation)) }
  }
}
