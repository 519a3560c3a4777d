/*
 * Lets an agent look up the migration's asset mappings by symbol, resource type and source path.
 * Each call hands its arguments and context to QueryAssetMappingsToolHandler.
 */
package com.android.studio.ml.npa.import_.tools

import com.google.studiobot.agentsdk.tools.Tool
import com.google.studiobot.agentsdk.tools.ToolArgument
import com.google.studiobot.agentsdk.tools.ToolContext
import com.google.studiobot.agentsdk.tools.ToolDescription
import com.google.studiobot.agentsdk.tools.ToolHandler
import com.google.studiobot.agentsdk.tools.ToolResult
import kotlinx.serialization.Serializable

/** Looks up which Android resources the source project's assets became. */
@ToolDescription(
  summary = "Queries the asset mappings saved while migrating the source project's assets.",
  description = "Filters by symbol, resource type and source file; empty filters match all.",
)
@ToolResult(description = "A JSON array of mappings: symbol, type, androidName, sourcePath.")
class QueryAssetMappingsTool : Tool<QueryAssetMappingsTool.Args> {
  override val name: String = "query_asset_mappings"

  /**
   * Each call gets a new handler; the tool itself holds nothing but its name.
   */
  override fun createHandler(context: ToolContext, args: Args): ToolHandler =
    QueryAssetMappingsToolHandler(args, context)

  /**
   * Every field has a default, so a call may omit any of them. The argument descriptions tell the
   * model that empty strings and UNDEFINED match any value, and ignoreCase defaults to true.
   */
  @Serializable
  data class Args(
    @ToolArgument(description = "The asset's name in the source project") val symbol: String = "",
    @ToolArgument(description = "DRAWABLE or COLOR; UNDEFINED for any")
    val resourceType: AssetType = AssetType.UNDEFINED,
    @ToolArgument(description = "Part of the path of the source file the asset came from")
    val sourceFilePath: String = "",
    @ToolArgument(description = "Whether names compare regardless of case")
    val ignoreCase: Boolean = true,
  )
}
