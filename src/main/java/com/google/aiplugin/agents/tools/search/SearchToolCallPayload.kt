package com.google.aiplugin.agents.tools.search

import com.google.studiobot.agentsdk.tools.ToolCallPayload

/**
 * A tool call that results in search catches.
 */
interface SearchToolCallPayload<Args>: ToolCallPayload<Args> {
  /**
   * Every argument value is flattened to a String, so structured or numeric arguments must be
   * encoded by implementers.
   */
  fun serializeArguments(): Map<String, String>

  val terms: List<String>

  val searchResults: List<SearchResult>

  /**
   * Exact matches means that the search catches are built from actual files. If a tool returns
   * a search result that is constructed and does not actually refer to search results, this method
   * should return `false`.
   */
  val hasExactMatches: Boolean get() = true
}
