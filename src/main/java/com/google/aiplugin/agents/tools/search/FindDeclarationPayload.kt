/*
 * Serializable payload for one find-declaration tool call, holding its arguments and the search
 * results. It exposes the sanitized symbol as the only search term and builds localized running
 * and completed labels from it. The results' file paths are handed out as files, and only
 * non-blank arguments are written back when serializing.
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
@SerialName("FindDeclarationPayload")
data class FindDeclarationPayload(
    override val args: FindDeclarationArgs,
    override val searchResults: List<SearchResult> = emptyList(),
) : SearchToolCallPayload<FindDeclarationArgs>, PathProviderPayload {

  /**
   * Computed once at construction. Terms and both display texts use this value, while
   * serializeArguments sends the raw args.symbol.
   */
  private val symbol: String =
    sanitizeSymbol(args.symbol)

  override val terms: List<String> = listOf(symbol)

  override val icon: ToolIconEnum
    get() = ToolIconEnum.SEARCH

  override fun getPaths(project: Project): List<File> {
    // Produces one File per result, in result order; duplicate paths are kept.
    return searchResults.map { File(it.absoluteFilePath) }
  }

  @get:Nls
  override val runningDisplayText: String
    get() = AgentsCoreBundle.message("sml.studiobot.agent.tool.findDeclaration.running", symbol)

  @get:Nls
  override val completedDisplayText: String
    get() = AgentsCoreBundle.message("sml.studiobot.agent.tool.findDeclaration.completed", symbol)

  /**
   * Blank arguments are left out rather than sent as empty strings, so a call with every argument
   * blank yields an empty map.
   */
  override fun serializeArguments(): Map<String, String> = buildMap {
    if (args.symbol.isNotBlank()) put("symbol", args.symbol)
    if (args.contextSnippet.isNotBlank()) put("contextSnippet", args.contextSnippet)
    if (args.contextFile.isNotBlank()) put("contextFile", args.contextFile)
    if (args.include.isNotBlank()) put("include", args.include)
    if (args.exclude.isNotBlank()) put("exclude", args.exclude)
  }
}
