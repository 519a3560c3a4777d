package com.google.studiobot.agentsdk.impl.tools

import com.google.studiobot.agentsdk.tools.PayloadWithPermission
import com.google.studiobot.agentsdk.tools.PermissionRequestResult
import com.google.studiobot.agentsdk.tools.ToolCallPayload
import com.google.studiobot.datamodel.icons.ToolIconEnum
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/**
 * The payload of a call of the tool [toolName] of the MCP server [mcpId] with [args]: the
 * permission decisions and, once the server answered, its [result].
 */
@Serializable
data class McpPayload(
  override val args: JsonObject,
  val mcpId: String,
  val toolName: String,
  val result: String? = null,
  override val permissions: List<PermissionRequestResult> = emptyList(),
) : PayloadWithPermission<JsonObject> {
  override val runningDisplayText: String
    get() = "Calling $toolName of $mcpId"

  override val completedDisplayText: String
    get() = "Called $toolName of $mcpId"

  override val icon: ToolIconEnum
    get() = ToolIconEnum.MCP

  override fun copyWithNewPermission(
    newPermission: PermissionRequestResult
  ): ToolCallPayload<JsonObject> = copy(permissions = permissions + newPermission)
}
