package com.google.aiplugin.agents.tools.read

import com.google.aiplugin.agents.tools.ToolArgument
import kotlinx.serialization.Serializable

/** The arguments of read_file_outline. */
@Serializable
data class ReadFileOutlineArgsV1(
  @ToolArgument(description = "The absolute path of the file to outline") val absolutePath: String,
  @ToolArgument(description = "The number of outline items to skip, for the next page; 0 first")
  val itemOffset: Int = 0,
)
