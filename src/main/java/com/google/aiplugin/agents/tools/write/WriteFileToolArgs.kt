package com.google.aiplugin.agents.tools.write

import com.google.studiobot.agentsdk.tools.ToolArgument
import kotlinx.serialization.Serializable

/** The arguments of write_file. */
@Serializable
data class WriteFileToolArgs(
  @ToolArgument(description = "The absolute path of the file to write") val absolutePath: String,
  @ToolArgument(description = "The whole new content of the file") val text: String,
)
