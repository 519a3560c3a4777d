/*
 * Looks up the registered extractor for a tool call's tool name and returns its telemetry
 * metadata.
 */
package com.android.studio.ml.bot.reporting

import com.google.aiplugin.agents.tools.telemetry.ToolSpecificMetadata
import com.google.aiplugin.agents.tools.telemetry.ToolSpecificMetadataExtractor
import com.google.studiobot.agentsdk.trajectory.ToolCallStep

object ToolSpecificMetadataExtractors {

  fun extractMetadata(toolCallStep: ToolCallStep): ToolSpecificMetadata? {
    // Null when zero or several extractors match, so overlaps yield no metadata.
    val matchingExtractor = ToolSpecificMetadataExtractor.EP_NAME.extensionList.singleOrNull {
      it.canExtract(toolCallStep.toolName)
    }
    return matchingExtractor?.extractMetadata(toolCallStep)
  }

}
