/*
 * Describes a file-search tool call for the agent: its arguments, the matched results, and whether
 * they were exact matches. It supplies the search icon, the running and completed display text
 * built from the query, the matched files as paths, and the arguments as a string map.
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

@Serializable
@SerialName("FindFilesPayload")
data class FindFilesPayload(
  override val args: FindFilesArgs,
  override val searchResults: List<SearchResult> = emptyList(),
  override val hasExactMatches: Boolean = true,
) : SearchToolCallPayload<FindFilesArgs>, PathProviderPayload {
  override val icon: ToolIconEnum
    get() = ToolIconEnum.SEARCH

  /**
   * Builds one File per search result from its absolute path, so no results means an empty list.
   */
  override fun getPaths(project: Project): List<File> = searchResults.map { File(it.absoluteFilePath) }

  @get:Nls
  override val runningDisplayText: String
    get() = AgentsCoreBundle.message("sml.studiobot.agent.tool.findFiles.running", args.query)

  @get:Nls
  override val completedDisplayText: String
    get() = AgentsCoreBundle.message("sml.studiobot.agent.tool.findFiles.completed", args.query)

  /**
   * Computed once when the payload is built; a blank query still gives a one-item list.
   */
  override val terms: List<String> = listOf(args.query)

  /**
   * Blank fields are left out, so a blank query and directory give an empty map.
   */
  override fun serializeArguments(): Map<String, String> = buildMap {
    if (args.query.isNotBlank()) {
      put("query", args.query)
    }
    if (args.directory.isNotBlank()) {
      put("directory", args.directory)
    }
  }
}
