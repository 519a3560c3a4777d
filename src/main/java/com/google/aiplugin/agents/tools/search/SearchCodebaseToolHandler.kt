package com.google.aiplugin.agents.tools.search

/** A [SearchResultsToolHandler] of a search of the code for [terms]. */
interface SearchCodebaseToolHandler : SearchResultsToolHandler {
  /** What was searched for, highlighted in the hits. */
  val terms: List<String>
}
