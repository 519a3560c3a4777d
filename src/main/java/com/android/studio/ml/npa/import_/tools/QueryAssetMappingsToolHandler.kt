/*
 * Answers an agent tool call by querying asset mappings from a MigrationAssetRepository rooted at
 * the project's first content root and returning them as a JSON list. The step's payload is set
 * first, then either an error response (no root) or the encoded query result is set.
 */
package com.android.studio.ml.npa.import_.tools

import com.google.studiobot.agentsdk.tools.SimplePayload
import com.google.studiobot.agentsdk.tools.ToolContext
import com.google.studiobot.agentsdk.tools.ToolHandler
import com.google.studiobot.agentsdk.trajectory.MutableToolCallStep
import com.google.studiobot.agentsdk.trajectory.Trajectory
import com.google.studiobot.datamodel.icons.ToolIconEnum
import com.google.studiobot.datamodel.tools.Response
import com.google.studiobot.datamodel.tools.ToolExecutionStatus
import com.intellij.openapi.roots.ProjectRootManager
import java.io.File
import kotlinx.serialization.json.Json

class QueryAssetMappingsToolHandler(
    private val args: QueryAssetMappingsTool.Args,
    private val context: ToolContext
) : ToolHandler {

    override suspend fun run(step: MutableToolCallStep, trajectory: Trajectory) {
        // The display payload is set before any lookup, so it is in place even when the call ends
        // with the no-root error.
        step.updatePayload(
            SimplePayload(
                args = args,
                icon = ToolIconEnum.SEARCH,
                runningDisplayText = "Querying asset mappings for symbol ${args.symbol}",
                completedDisplayText = "Asset mappings queried."
            )
        )

        // Only the first content root is used; if the project has several roots, the others are
        // ignored.
        val projectRoot = ProjectRootManager.getInstance(context.project).contentRoots.firstOrNull()
            ?: run {
                step.setResponse(
                    Response.error("Could not determine Android project root.", ToolExecutionStatus.ERROR_OCCURRED)
                )
                return
            }

        val repository = MigrationAssetRepository(File(projectRoot.path))
        
        // Sentinel values, AssetType.UNDEFINED and empty strings, become null before the query
        // rather than being passed on as values.
        val typeFilter = if (args.resourceType != AssetType.UNDEFINED) args.resourceType else null
        val symbolFilter = if (args.symbol.isNotEmpty()) args.symbol else null
        val sourceFileFilter = if (args.sourceFilePath.isNotEmpty()) args.sourceFilePath else null

        val mappings = repository.queryMappings(symbolFilter, typeFilter, sourceFileFilter, args.ignoreCase)
        
        val json = Json
        val resultJson = json.encodeToString(kotlinx.serialization.builtins.ListSerializer(AssetMapping.serializer()), mappings)

        step.setResponse(Response.success(resultJson))
    }
}
