package com.google.aiplugin.agents.tools.analyze

import com.google.studiobot.agentsdk.tools.ToolArgument
import kotlinx.serialization.Serializable

/** The arguments of analyze_file. */
@Serializable
data class AnalyzeFileToolArgs(
  @ToolArgument(description = "The absolute path of the file to analyze") val absolutePath: String
)
