/*
 * Declares web_search against the plugin's own Tool interface, where the tool supplies its own
 * icon and progress texts rather than a serializable payload. Both texts come from the message
 * bundle with the query as their argument, and each call gets a new ActiveWebSearchHandlerV1.
 */
package com.google.aiplugin.agents.tools.websearch

import com.google.aiplugin.agents.AgentsCoreBundle
import com.google.aiplugin.agents.BasicToolIcon
import com.google.aiplugin.agents.Tool
import com.google.aiplugin.agents.tools.ToolContext
import com.google.aiplugin.agents.tools.ToolDescription
import com.google.aiplugin.agents.tools.ToolResult

@ToolDescription(
  summary = "Searches the web and summarizes what it finds",
  instructions =
    "Use this tool for information that is not in the project, such as recent library " +
      "versions or API changes. Each search must be approved by the user.",
)
@ToolResult(description = "A summary of the search results with their sources")
class WebSearchToolV1 : Tool<WebSearchArgsV1> {
  /**
   * The same name WebSearchTool uses, so the two differ in interface and handler, not in the name
   * the model calls.
   */
  override val name = "web_search"

  override val icon = BasicToolIcon.WEB

  /**
   * The raw query fills the message, so the running text shows exactly what is being searched,
   * e.g. "kotlin 2.0 release".
   */
  override fun getRunningDisplayText(args: WebSearchArgsV1) =
    AgentsCoreBundle.message("sml.studiobot.agent.tool.webSearch.running", args.query)

  override fun getCompletedDisplayText(args: WebSearchArgsV1) =
    AgentsCoreBundle.message("sml.studiobot.agent.tool.webSearch.completed", args.query)

  override fun createHandler(context: ToolContext, args: WebSearchArgsV1) =
    ActiveWebSearchHandlerV1(context, args)
}
