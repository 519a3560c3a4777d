package com.google.aiplugin.agents.tools.search

import com.google.studiobot.agentsdk.tools.ToolArgument
import kotlinx.serialization.Serializable

/** The arguments of grep. */
@Serializable
data class GrepToolArgs(
  @ToolArgument(description = "The regular expression to search for") val pattern: String,
  @ToolArgument(
    description =
      "Optional directory to search in, absolute or relative to the project root; the whole " +
        "project when empty"
  )
  val directory: String = "",
  @ToolArgument(description = "Optional glob the file names must match, such as \"*.kt\"")
  val fileFilter: String = "",
  @ToolArgument(description = "Lines of context to show before each match (at most 20)")
  val before: Int = 0,
  @ToolArgument(description = "Lines of context to show after each match (at most 20)")
  val after: Int = 0,
  @ToolArgument(description = "Lines of context to show before and after each match (at most 20)")
  val context: Int = 0,
)
