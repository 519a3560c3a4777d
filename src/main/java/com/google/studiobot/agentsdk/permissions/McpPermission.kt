/*
 * McpPermission controls whether the agent may call tools from one MCP server, identified by
 * mcpId. McpPermissionRequest names the tools the agent wants and builds the prompt text and the
 * approval choices shown to the user. match compares a request against the stored state and
 * returns APPROVED, ASK or another stored decision. The two "always" choices write tool lists into
 * that state through the checker, and later calls to match read those lists.
 */
package com.google.studiobot.agentsdk.permissions

import com.google.aiplugin.mcp.id
import com.google.studiobot.datamodel.icons.ToolIconEnum
import io.modelcontextprotocol.kotlin.sdk.client.Client

/**
 * Permission to use tools from a specific MCP server.
 */
class McpPermission(
  val mcpId: String,
  id: String = "mcp.$mcpId",
  displayName: String = "Use the $mcpId MCP server",
  hint: String = "Allow the agent to call tools from the $mcpId MCP server",
  icon: ToolIconEnum = ToolIconEnum.MCP,
) : Permission(id, displayName, hint, icon) {

  /**
   * With no tools given, the request asks for the single entry "*".
   */
  class McpPermissionRequest(val mcpId: String, val tools: List<String> = listOf("*")) : AbstractPermissionRequest() {
    companion object {
      fun request(client: Client, tools: List<String>) = McpPermissionRequest(client.id(), tools)
      fun request(mcpId: String, tools: List<String>) = McpPermissionRequest(mcpId, tools)
    }

    /**
     * For example, tools ["read", "write"] with mcpId "fs" gives "run tools read, write from MCP
     * server fs".
     */
    override fun displayName() = if (PermissionState.isAllMatch(tools)) {
      "The agent wants permission to run all tools from MCP server $mcpId"
    } else if (tools.size == 1) {
      "The agent wants permission to run tool ${tools.first()} from MCP server $mcpId"
    } else {
      "The agent wants permission to run tools ${tools.joinToString(", ")} from MCP server $mcpId"
    }

    override fun associatedPermissions(context: PermissionChecker.Context): List<Permission> {
      return listOf(McpPermission(mcpId))
    }

    override fun getApprovalOptions(
      context: PermissionChecker.Context,
      brief: Boolean,
    ): PermissionRequest.ApprovalOptions {
      // Built from mcpId alone, so the permission takes its default id, name, hint and icon.
      val permission = McpPermission(mcpId)
      return ApprovalOptionsImpl(
        context.project,
        this,
        permission,
        context.checker,
        permission.icon,
        buildString {
          append(if (brief) "The agent also needs permission to use " else "The agent needs your permission to use ")
          if (PermissionState.isAllMatch(tools)) {
            append("all the tools")
          } else {
            append(tools.joinToString(" and ") { "`$it`" })
          }
          append(" from the MCP server `$mcpId`.")
          appendRationale(context)
          if (!brief) {
            appendLine()
            append("Allow agents to use `$mcpId`'s tools?")
          }
        },
        options = buildList {
          add(ApprovalOptionImpl(
            "Allow",
            "Allow using these tools once, but ask again next time",
            true,
            choose = { PermissionDecision.APPROVED },
          ))
          add(ApprovalOptionImpl(
            "Cancel and do not allow",
            "Don't allow this time, but ask again next time",
            choose = { PermissionDecision.DENIED },
          ))
          // Saves this request's tools as allowed, so match can approve later requests that ask
          // only for allowed tools.
          add(ApprovalOptionImpl(
            "Always allow",
            "Always allow using these tools from this server",
            choose = {
              context.checker.updateState(permission) { state ->
                with(McpPermissionState) { state.updateAllowedTools(tools) }
              }
              PermissionDecision.APPROVED
            },
          ))
          // Saves "*", so match approves every later request for this server whatever tools it
          // names.
          add(ApprovalOptionImpl(
            "Allow all tools from $mcpId",
            "Always allow using any tool from this server",
            choose = {
              context.checker.updateState(permission) { state ->
                with(McpPermissionState) { state.updateAllowedTools(listOf("*")) }
              }
              PermissionDecision.APPROVED
            },
          ))
        },
      )
    }
  }

  override val defaultState = McpPermissionState()

  /**
   * Returns null for other request types or other servers, leaving those requests to other
   * permissions.
   */
  override fun match(context: PermissionChecker.Context, request: PermissionRequest, state: PermissionState): PermissionDecision? {
    if (request !is McpPermissionRequest) return null
    if (mcpId != request.mcpId) return null
    // A simple state with a fixed decision wins over any tool list.
    if (state is SimplePermissionState) {
      if (state.decision != PermissionDecision.ASK) {
        return state.decision
      }
    }

    val mcpState = state.toMcpPermissionState()

    // With allowed ["a", "b"], a request for ["a"] is approved and one for ["a", "c"] returns ASK.
    // An empty tool list passes the all check and is approved.
    return if (mcpState.allowedTools.contains("*")) {
      PermissionDecision.APPROVED
    } else {
      if (!request.tools.all { it in mcpState.allowedTools }) {
        PermissionDecision.ASK
      } else {
        PermissionDecision.APPROVED
      }
    }
  }

  fun request(mcpId: String, tools: List<String>): McpPermissionRequest {
    return McpPermissionRequest(mcpId, tools)
  }

  /**
   * Wraps a single tool name in a list.
   */
  fun request(mcpId: String, tool: String) = request(mcpId, listOf(tool))
}
