/*
 * Records one grep tool call as serializable data: the arguments it was given and the matches it
 * found, with no matches by default. The pattern is offered as the only search term, each match's
 * absolute path becomes a file, and the pattern fills the running and completed messages.
 */
package com.google.aiplugin.agents.tools.search

import com.google.aiplugin.agents.AgentsCoreBundle
import com.google.studiobot.agentsdk.tools.PathProviderPayload
import com.google.studiobot.datamodel.icons.ToolIconEnum
import com.intellij.openapi.project.Project
import java.io.File
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import org.jetbrains.annotations.Nls

/**
 * Payload for the Grep tool that represents the call and result of a grep search.
 *
 * This class encapsulates the search query and the search results that matched the query.
 */
@Serializable
@SerialName("GrepPayload")
data class GrepPayload(
  override val args: GrepToolArgs,
  override val searchResults: List<SearchResult> = emptyList(),
) : SearchToolCallPayload<GrepToolArgs>, PathProviderPayload {

  /**
   * Computed once when the payload is built, so it always holds exactly one entry, the pattern.
   */
  override val terms: List<String> = listOf(args.pattern)

  override val icon: ToolIconEnum
    get() = ToolIconEnum.SEARCH

  override fun getPaths(project: Project): List<File> {
    // Gives one File per result in result order, so a file matched several times appears several
    // times.
    return searchResults.map { File(it.absoluteFilePath) }
  }

  @get:Nls
  override val runningDisplayText: String get() =
    AgentsCoreBundle.message("sml.studiobot.agent.tool.grep.running", args.pattern)

  @get:Nls
  override val completedDisplayText: String get() =
    AgentsCoreBundle.message("sml.studiobot.agent.tool.grep.completed", args.pattern)

  override fun serializeArguments(): Map<String, String> {
    // Only set arguments are emitted: blank strings and counts of zero or below are left out, so
    // after=0, before=2 and an empty directory give just "before" -> "2" plus any non-blank
    // pattern and filter.
    return buildMap {
      if (args.pattern.isNotBlank()) {
        put("pattern", args.pattern)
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
      if (args.directory.isNotBlank()) {
        put("directory", args.directory)
      }
      if (args.fileFilter.isNotBlank()) {
        put("fileFilter", args.fileFilter)
      }
    }
  }
}
