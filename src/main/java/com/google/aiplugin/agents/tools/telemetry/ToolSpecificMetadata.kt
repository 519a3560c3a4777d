package com.google.aiplugin.agents.tools.telemetry

/** What the telemetry of a tool call records beyond the common fields. */
sealed interface ToolSpecificMetadata {
  /** A find_declaration call: its [error] (null when it found something) and [numResults]. */
  data class FindDeclarationToolCallData(val error: String?, val numResults: Int) :
    ToolSpecificMetadata
}
