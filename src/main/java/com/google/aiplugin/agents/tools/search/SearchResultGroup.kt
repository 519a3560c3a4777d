package com.google.aiplugin.agents.tools.search

/**
 * Search results shown under one label.
 *
 * @param path the label: the common directory of the results, or a lone result's path.
 * @param isAncestor whether [path] is a common directory of the results.
 */
data class SearchResultGroup<T>(
  val path: String,
  val results: List<SearchToolResult<T>>,
  val isAncestor: Boolean,
)
