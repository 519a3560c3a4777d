/*
 * Declares the web_search tool for the agent SDK. The annotations give the model its summary and
 * instructions, and each call's arguments go to a new WebSearchHandler. serializationId and
 * payloadSerializer name how the call's WebSearchPayload is serialized.
 */
package com.google.aiplugin.agents.tools.websearch

import com.google.studiobot.agentsdk.tools.Tool
import com.google.studiobot.agentsdk.tools.ToolContext
import com.google.studiobot.agentsdk.tools.ToolDescription
import com.google.studiobot.agentsdk.tools.ToolHandler
import com.google.studiobot.agentsdk.tools.ToolResult

@ToolDescription(
  summary = "Searches the web and summarizes what it finds",
  instructions =
    "Use this tool for information that is not in the project, such as recent library " +
      "versions or API changes. Each search must be approved by the user.",
)
@ToolResult(description = "A summary of the search results with their sources")
class WebSearchTool : Tool<WebSearchArgs> {
  override val name = "web_search"

  /**
   * A fixed identifier paired with payloadSerializer below. It is not derived from the class name,
   * so renaming the class leaves it unchanged.
   */
  override val serializationId = "WebSearchPayload_WebSearchTool_v1"

  override val payloadSerializer
    get() = WebSearchPayload.serializer()

  /**
   * A new handler is built for every call, bound to that call's context and arguments.
   */
  override fun createHandler(context: ToolContext, args: WebSearchArgs): ToolHandler =
    WebSearchHandler(context, args)
}
