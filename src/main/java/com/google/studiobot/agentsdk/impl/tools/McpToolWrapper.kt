/*
 * Offers one tool of an MCP server to an agent as a Tool that takes JsonObject arguments. The
 * tool's name, description and input schema are read from the MCP tool definition. Each call puts
 * an McpPayload on the step, asks for permission to use this tool, and then calls the server. The
 * server's content is joined into one text, which goes into both the payload's result and the
 * step's response.
 */
package com.google.studiobot.agentsdk.impl.tools

import com.google.aiplugin.mcp.id
import com.google.aiplugin.mcp.tools.toInputSchema
import com.google.studiobot.agentsdk.permissions.McpPermission
import com.google.studiobot.agentsdk.tools.Tool
import com.google.studiobot.agentsdk.tools.ToolContext
import com.google.studiobot.agentsdk.tools.ToolDescriptionText
import com.google.studiobot.agentsdk.tools.ToolHandler
import com.google.studiobot.agentsdk.trajectory.MutableToolCallStep
import com.google.studiobot.agentsdk.trajectory.Trajectory
import com.google.studiobot.datamodel.models.InputSchema
import com.google.studiobot.datamodel.tools.Response
import io.modelcontextprotocol.kotlin.sdk.client.Client
import io.modelcontextprotocol.kotlin.sdk.types.TextContent
import io.modelcontextprotocol.kotlin.sdk.types.Tool as McpTool
import kotlinx.serialization.json.JsonObject

/**
 * The tool [mcpTool] of the MCP server of [client], offered to an agent. A call asks for the
 * server's permission first, then runs the tool on the server.
 */
class McpToolWrapper(val client: Client, val mcpTool: McpTool) : Tool<JsonObject> {
  /**
   * The MCP tool's name is used unchanged.
   */
  override val name: String = mcpTool.name

  /**
   * Uses the title if there is one, otherwise the name; a missing description becomes an empty
   * string.
   */
  override val toolDescription: ToolDescriptionText
    get() = ToolDescriptionText(mcpTool.title ?: mcpTool.name, mcpTool.description.orEmpty())

  /**
   * Builds the schema again from the MCP tool on every access.
   */
  override val inputSchema: InputSchema
    get() = mcpTool.toInputSchema()

  override fun createHandler(context: ToolContext, args: JsonObject): ToolHandler =
    object : ToolHandler {
      override suspend fun run(step: MutableToolCallStep, trajectory: Trajectory) {
        // The payload starts with no result and no permissions; it is on the step before the
        // permission check.
        val payload = McpPayload(args, client.id(), mcpTool.name)
        step.updatePayload(payload)
        // The request covers only this one tool name.
        val request = McpPermission.McpPermissionRequest.request(client, listOf(mcpTool.name))
        // If permission is refused, this handler neither calls the server nor sets a response.
        if (!context.isPermissionApproved(step, request)) return
        // Suspends until the server answers; an exception from the call leaves run.
        val result = client.callTool(mcpTool.name, args)
        // Text parts are used as they are and other content as its toString, one part per line;
        // for example, the parts "a" and "b" give "a\nb".
        val text =
          result.content.joinToString("\n") { (it as? TextContent)?.text ?: it.toString() }
        // Reads step.payload again so that permission results added to it during the check are
        // kept; if it is not an McpPayload, the first payload is used.
        step.updatePayload((step.payload as? McpPayload ?: payload).copy(result = text))
        // A null isError counts as success.
        step.setResponse(
          if (result.isError == true) Response.error(text) else Response.success(text)
        )
      }
    }
}
