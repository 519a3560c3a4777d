/*
 * Holds a serializable web search tool call: its arguments, any search results and the permission
 * results gathered so far. The query serves as the only search term and fills the running and
 * completed status texts from the bundle. New permissions arrive only through copies, so an
 * instance is never changed.
 */
package com.google.aiplugin.agents.tools.websearch

import com.google.aiplugin.agents.AgentsCoreBundle
import com.google.aiplugin.agents.tools.search.SearchResult
import com.google.aiplugin.agents.tools.search.SearchToolCallPayload
import com.google.studiobot.agentsdk.tools.PayloadWithPermission
import com.google.studiobot.agentsdk.tools.PermissionRequestResult
import com.google.studiobot.agentsdk.tools.ToolCallPayload
import com.google.studiobot.datamodel.icons.ToolIconEnum
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import org.jetbrains.annotations.Nls

@Serializable
@SerialName("WebSearchPayload")
data class WebSearchPayload(
  override val args: WebSearchArgs,
  override val searchResults: List<SearchResult> = emptyList(),
  override val permissions: List<PermissionRequestResult> = emptyList()
) : PayloadWithPermission<WebSearchArgs>, SearchToolCallPayload<WebSearchArgs> {

  override val icon: ToolIconEnum
    get() = ToolIconEnum.WEB

  /**
   * Computed once at construction, so it always holds exactly one entry, even for a blank query.
   */
  override val terms = listOf(args.query)

  override val runningDisplayText: String
    @Nls get() = AgentsCoreBundle.message("sml.studiobot.agent.tool.webSearch.running", args.query)

  override val completedDisplayText: String
    @Nls
    get() = AgentsCoreBundle.message("sml.studiobot.agent.tool.webSearch.completed", args.query)

  /**
   * Appends rather than replaces, keeping earlier results in order.
   */
  override fun copyWithNewPermission(newPermission: PermissionRequestResult): ToolCallPayload<WebSearchArgs> {
    return copy(permissions = permissions + newPermission)
  }

  /**
   * A blank query such as "  " yields an empty map.
   */
  override fun serializeArguments(): Map<String, String> = buildMap {
    if (args.query.isNotBlank()) {
      put("query", args.query)
    }
  }
}
