package com.google.aiplugin.agents.tools.telemetry

import com.google.studiobot.agentsdk.trajectory.ToolCallStep
import com.intellij.openapi.extensions.ExtensionPointName

/** Reads the [ToolSpecificMetadata] of the calls of some tools; registered in plugin.xml. */
interface ToolSpecificMetadataExtractor {
  /** Whether this extractor reads the calls of the tool [toolName]. */
  fun canExtract(toolName: String): Boolean

  /** The metadata of [toolCallStep], or null when it has none. */
  fun extractMetadata(toolCallStep: ToolCallStep): ToolSpecificMetadata?

  companion object {
    /** The registered extractors. */
    val EP_NAME =
      ExtensionPointName.create<ToolSpecificMetadataExtractor>(
        "com.google.aiplugin.agents.toolSpecificMetadataExtractor"
      )
  }
}
