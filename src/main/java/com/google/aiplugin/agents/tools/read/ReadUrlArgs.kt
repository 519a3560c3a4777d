package com.google.aiplugin.agents.tools.read

import com.google.studiobot.agentsdk.tools.ToolArgument
import kotlinx.serialization.Serializable

/** The arguments of read_url. */
@Serializable
data class ReadUrlArgs(
  @ToolArgument(description = "The URL to read") val url: String,
  @ToolArgument(description = "Specific instructions for what information to extract from the URL")
  val instructions: String,
)
