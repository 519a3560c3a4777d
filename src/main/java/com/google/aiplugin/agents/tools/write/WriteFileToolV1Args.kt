package com.google.aiplugin.agents.tools.write

import com.google.aiplugin.agents.tools.ToolArgument
import kotlinx.serialization.Serializable

/** The arguments of write_file. */
@Serializable
data class WriteFileToolV1Args(
  @ToolArgument(description = "The absolute path of the file to write") val absolutePath: String,
  @ToolArgument(description = "The whole new content of the file") val text: String,
)
