/*
 * Represents a list-files tool call as an immutable, serializable payload holding its arguments,
 * found results and granted permissions. Display text and search terms come from the requested
 * absolute path, while the reported paths come from the results. Adding a permission returns a new
 * copy.
 */
package com.google.aiplugin.agents.tools.search

import com.google.aiplugin.agents.AgentsCoreBundle
import com.google.studiobot.agentsdk.tools.PathProviderPayload
import com.google.studiobot.agentsdk.tools.PayloadWithPermission
import com.google.studiobot.agentsdk.tools.PermissionRequestResult
import com.google.studiobot.agentsdk.tools.ToolCallPayload
import com.google.studiobot.datamodel.icons.ToolIconEnum
import com.intellij.openapi.project.Project
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import org.jetbrains.annotations.Nls
import java.io.File

@Serializable
@SerialName("ListFilesPayload")
@Suppress("EqualsOrHashCodeOnComputeLikeValues")
data class ListFilesPayload
constructor(
  override val args: ListFilesToolArgs,
  override val searchResults: List<SearchResult> = listOf(),
  override val permissions: List<PermissionRequestResult> = listOf(),
) : PayloadWithPermission<ListFilesToolArgs>, SearchToolCallPayload<ListFilesToolArgs>,
  PathProviderPayload {

  override val icon: ToolIconEnum
    get() = ToolIconEnum.LIST

  override val runningDisplayText: @Nls String
    get() = AgentsCoreBundle.message("sml.studiobot.agent.tool.listFiles.running", args.absolutePath)

  override val completedDisplayText: @Nls String
    get() = AgentsCoreBundle.message("sml.studiobot.agent.tool.listFiles.completed", args.absolutePath)

  override fun getPaths(project: Project): List<File> {
    // Each result becomes one File, keeping result order and any duplicates.
    return searchResults.map { File(it.absoluteFilePath) }
  }

  override fun copyWithNewPermission(newPermission: PermissionRequestResult): ToolCallPayload<ListFilesToolArgs> {
    // The new permission is appended, so earlier entries keep their positions.
    return this.copy(permissions = permissions + newPermission)
  }

  override fun serializeArguments(): Map<String, String> {
    return buildMap {
      // A blank or whitespace-only path is left out, giving an empty map.
      if (args.absolutePath.isNotBlank()) this["absolutePath"] = args.absolutePath
    }
  }

  override val statusMessage: @Nls String?
    get() = super<PayloadWithPermission>.statusMessage

  override val hasExactMatches: Boolean
    get() = super<SearchToolCallPayload>.hasExactMatches

  // Unlike the getters above, this list is built once when the payload is constructed.
  override val terms = listOf(args.absolutePath)
}
