/*
 * Describes a find-usages tool call: it holds the call's arguments and any search results, and
 * gives the UI a search icon, running and completed texts and the files behind the results. The
 * search term and both display texts use a sanitized copy of the symbol computed at construction.
 * serializeArguments turns the arguments back into a string map for reporting.
 */
package com.google.aiplugin.agents.tools.search

import com.google.aiplugin.agents.AgentsCoreBundle
import com.google.studiobot.agentsdk.tools.PathProviderPayload
import com.google.studiobot.datamodel.icons.ToolIconEnum
import com.intellij.openapi.project.Project
import java.io.File
import org.jetbrains.annotations.Nls
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("FindUsagesPayload")
data class FindUsagesPayload(
  override val args: FindUsagesArgs,
  override val searchResults: List<SearchResult> = emptyList(),
) : SearchToolCallPayload<FindUsagesArgs>, PathProviderPayload {
  /**
   * Computed once and shared by terms and both display texts, while serializeArguments reports the
   * raw args.symbol.
   */
  private val symbol: String = sanitizeSymbol(args.symbol)

  override val terms: List<String> = listOf(symbol)

  override val icon: ToolIconEnum
    get() = ToolIconEnum.SEARCH

  override fun getPaths(project: Project): List<File> {
    // One File per result, in result order; duplicate paths are kept, and no results give an empty
    // list.
    return searchResults.map { File(it.absoluteFilePath) }
  }

  @get:Nls
  override val runningDisplayText: String
    get() = AgentsCoreBundle.message("sml.studiobot.agent.tool.findUsages.running", symbol)

  @get:Nls
  override val completedDisplayText: String
    get() = AgentsCoreBundle.message("sml.studiobot.agent.tool.findUsages.completed", symbol)

  /**
   * Blank strings and counts of zero or less are left out, so after = 0 with include = " " adds
   * neither key; keys keep the order they were put in.
   */
  override fun serializeArguments(): Map<String, String> = buildMap {
    if (args.symbol.isNotBlank()) {
      put("symbol", args.symbol)
    }
    if (args.contextSnippet.isNotBlank()) {
      put("contextSnippet", args.contextSnippet)
    }
    if (args.contextFile.isNotBlank()) {
      put("contextFile", args.contextFile)
    }
    if (args.type.isNotBlank()) {
      put("type", args.type)
    }
    if (args.filter.isNotBlank()) {
      put("filter", args.filter)
    }
    if (args.include.isNotBlank()) {
      put("include", args.include)
    }
    if (args.exclude.isNotBlank()) {
      put("exclude", args.exclude)
    }
    if (args.after > 0) {
      put("after", args.after.toString())
    }
    if (args.before > 0) {
      put("before", args.before.toString())
    }
    if (args.context > 0) {
      put("context", args.context.toString())
    }
  }
}
