package com.google.aiplugin.agents.tools.search

import com.google.studiobot.agentsdk.tools.ToolArgument
import kotlinx.serialization.Serializable

/** The arguments of find_usages. */
@Serializable
data class FindUsagesArgs(
  @ToolArgument(description = SYMBOL_ARG_DESCRIPTION) val symbol: String,
  @ToolArgument(description = "An optional small snippet of text around the symbol, to pick it")
  val contextSnippet: String = "",
  @ToolArgument(description = "Optional absolute path of the file the symbol is used in")
  val contextFile: String = "",
  @ToolArgument(description = "The kind of usages: all, call, new, declaration, read or write")
  val type: String = "all",
  @ToolArgument(description = "Optional text the lines of the usages must contain")
  val filter: String = "",
  @ToolArgument(description = "Optional glob-like pattern the usages' file paths must match")
  val include: String = "",
  @ToolArgument(description = "Optional glob-like pattern the usages' file paths must not match")
  val exclude: String = "",
  @ToolArgument(description = "Lines to show after each usage (at most 20)") val after: Int = 0,
  @ToolArgument(description = "Lines to show before each usage (at most 20)") val before: Int = 0,
  @ToolArgument(description = "Lines to show around each usage (at most 20)") val context: Int = 0,
)
