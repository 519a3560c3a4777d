package com.google.aiplugin.agents.tools.search

import com.google.studiobot.agentsdk.tools.ToolArgument
import kotlinx.serialization.Serializable

/** The arguments of find_declaration. */
@Serializable
data class FindDeclarationArgs(
  @ToolArgument(description = SYMBOL_ARG_DESCRIPTION) val symbol: String,
  @ToolArgument(
    description =
      "An optional small snippet of surrounding text to help identify a specific symbol within" +
        " a file"
  )
  val contextSnippet: String = "",
  @ToolArgument(
    description =
      "Optional absolute path of the file in which the symbol reference resides; without this," +
        " search everywhere"
  )
  val contextFile: String = "",
  @ToolArgument(
    description =
      "Optional glob-like pattern to filter search results by file path (e.g., \"**/src/*\")."
  )
  val include: String = "",
  @ToolArgument(
    description =
      "Optional glob-like pattern to filter out search results by file path" +
        " (e.g., \"**/test/*\")."
  )
  val exclude: String = "",
)
