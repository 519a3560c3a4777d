package com.google.aiplugin.agents.tools.write

import com.google.aiplugin.agents.tools.ToolArgument
import kotlinx.serialization.Serializable

/** The arguments of replace_file_content: the chunks to replace in one file. */
@Serializable
data class ReplacementChunkV1Args(
  @ToolArgument(description = "The absolute path of the file to edit") val absolutePath: String,
  @ToolArgument(description = "The chunks of the file to replace")
  val replacementChunks: List<Chunk>,
) {
  /** One replacement. */
  @Serializable
  data class Chunk(
    @ToolArgument(description = "The exact text to replace") val targetContent: String,
    @ToolArgument(description = "The text to put in its place") val replacementContent: String,
    @ToolArgument(description = "The first line (1-based) the text may start at; 0 for anywhere")
    val startLine: Int = 0,
    @ToolArgument(description = "The last line (1-based) the text may end at; 0 for anywhere")
    val endLine: Int = 0,
    @ToolArgument(description = "Whether every occurrence is replaced rather than exactly one")
    val allowMultiple: Boolean = false,
  )
}
