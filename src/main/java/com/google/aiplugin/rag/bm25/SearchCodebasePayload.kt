/*
 * Holds a serializable record of a Bm25SearchTool call, with its arguments and results. It exposes
 * the terms, a flattened argument map, a search icon and localized running and completed labels
 * through the SearchToolCallPayload contract.
 */
package com.google.aiplugin.rag.bm25

import com.google.aiplugin.agents.tools.search.SearchResult
import com.google.aiplugin.agents.tools.search.SearchToolCallPayload
import com.google.aiplugin.rag.RagIndexerBundle
import com.google.studiobot.datamodel.icons.ToolIconEnum
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import org.jetbrains.annotations.Nls

@Serializable
@SerialName("SearchCodebasePayload")
data class SearchCodebasePayload(
  override val args: Bm25SearchTool.Args,
  override val searchResults: List<SearchResult> = emptyList(),
) : SearchToolCallPayload<Bm25SearchTool.Args> {
  /**
   * Read from args once, when the object is built.
   */
  override val terms: List<String> = args.terms

  override fun serializeArguments(): Map<String, String> = buildMap {
    // With no terms the map stays empty. Otherwise ["foo", "bar"] becomes "terms" -> "foo, bar".
    if (args.terms.isNotEmpty()) {
      put("terms", args.terms.joinToString(", "))
    }
  }

  override val icon: ToolIconEnum
    get() = ToolIconEnum.SEARCH

  override val runningDisplayText: @Nls String
    get() = RagIndexerBundle.message("sml.studiobot.indexer.tool.bm25Search.running")

  override val completedDisplayText: @Nls String
    get() = RagIndexerBundle.message("sml.studiobot.indexer.tool.bm25Search.completed")
}
