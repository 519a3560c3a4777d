package com.android.studio.ml.npa.tools

import com.google.aiplugin.agents.tools.search.SearchResult
import com.google.aiplugin.agents.tools.search.SearchToolCallPayload
import com.google.studiobot.agentsdk.tools.PathProviderPayload
import com.google.studiobot.datamodel.icons.ToolIconEnum
import com.intellij.openapi.project.Project
import java.io.File
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("CheckTodosAndFixmesPayload")
data class CheckTodosAndFixmesPayload(
  override val args: CheckTodosAndFixmesArgs,
  override val searchResults: List<SearchResult> = emptyList()
) : SearchToolCallPayload<CheckTodosAndFixmesArgs>, PathProviderPayload {
  /**
   * The search terms are fixed and are not taken from the arguments.
   */
  override val terms: List<String> = listOf("TODO", "FIXME")
  override val icon: ToolIconEnum
    get() = ToolIconEnum.SEARCH

  /**
   * Returns one File per search result, in result order; the project parameter is not used.
   */
  override fun getPaths(project: Project): List<File> {
    return searchResults.map { File(it.absoluteFilePath) }
  }

  override val runningDisplayText: String
    get() = "Checking for TODOs and FIXMEs..."
  override val completedDisplayText: String
    get() = "Completed checking for TODOs and FIXMEs."
  override fun serializeArguments(): Map<String, String> =
    buildMap {
      // A blank directory is left out, so the map can be empty.
      if (!args.directory.isBlank()) {
        put("directory", args.directory)
      }
  }
}
