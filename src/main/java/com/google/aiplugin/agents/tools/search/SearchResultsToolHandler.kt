package com.google.aiplugin.agents.tools.search

import com.google.aiplugin.agents.ToolHandler
import kotlinx.coroutines.flow.StateFlow

/** A [ToolHandler] whose call shows the hits it found. */
interface SearchResultsToolHandler : ToolHandler {
  /** The hits found so far. */
  val searchResults: StateFlow<List<SearchResult>>

  /** Opens a hit the user clicked. */
  val onResultClick: (SearchResult) -> Unit
}
