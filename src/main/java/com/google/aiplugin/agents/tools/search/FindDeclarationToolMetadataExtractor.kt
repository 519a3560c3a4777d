/*
 * Turns completed find_declaration steps into telemetry records. canExtract selects steps by tool
 * name, and extractMetadata then reads the error and the result count from the step.
 */
package com.google.aiplugin.agents.tools.search

import com.google.aiplugin.agents.tools.telemetry.ToolSpecificMetadata
import com.google.aiplugin.agents.tools.telemetry.ToolSpecificMetadataExtractor
import com.google.studiobot.agentsdk.trajectory.ToolCallStep

internal class FindDeclarationToolMetadataExtractor : ToolSpecificMetadataExtractor {
  override fun canExtract(toolName: String) = toolName == "find_declaration"

  /**
   * Returns null if the payload is missing or of another type. error holds the response message
   * only when the status is an error, and numResults counts searchResults, so three results give
   * 3.
   */
  override fun extractMetadata(toolCallStep: ToolCallStep): ToolSpecificMetadata? {
    val payload = toolCallStep.payload as? FindDeclarationPayload ?: return null
    return ToolSpecificMetadata.FindDeclarationToolCallData(
      error =
        if (toolCallStep.response.executionStatus.isError) toolCallStep.response.message else null,
      numResults = payload.searchResults.size,
    )
  }
}
