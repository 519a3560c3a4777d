package com.google.aiplugin.agents.tools.read

import com.google.studiobot.agentsdk.tools.ToolArgument
import kotlinx.serialization.Serializable

/** The arguments of read_file; both line bounds are -1 when not given. */
@Serializable
data class ReadFileArgs(
  @ToolArgument(description = "The absolute path of the file to read") val absolutePath: String,
  @ToolArgument(
    description =
      "The first line number to read (1-based, inclusive). If not specified, content is read " +
        "from the start of the file."
  )
  val startLine: Int = -1,
  @ToolArgument(
    description =
      "The last line number to read (1-based, inclusive). If not specified, content is read " +
        "till the end of the file."
  )
  val endLine: Int = -1,
)
