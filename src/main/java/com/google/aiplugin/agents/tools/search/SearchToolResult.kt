package com.google.aiplugin.agents.tools.search

/** The hits of a search tool in one file, [results], formatted for the model. */
interface SearchToolResult<T> {
  /** The file's path; grouping may shorten it to the part below the group's directory. */
  var path: String

  /** The hits in the file. */
  val results: List<T>

  /** The hits as text, each line starting with [indentation]. */
  fun formatAllResults(indentation: String): String
}
