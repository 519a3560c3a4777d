/*
 * Declares the grep tool: its name, the text the model reads about it and its result, and the
 * serializer of its step payload. Its factory gives each call a GrepToolHandler with this tool's
 * result caps.
 */
package com.google.aiplugin.agents.tools.search

import com.google.studiobot.agentsdk.tools.Tool
import com.google.studiobot.agentsdk.tools.ToolContext
import com.google.studiobot.agentsdk.tools.ToolDescription
import com.google.studiobot.agentsdk.tools.ToolHandler
import com.google.studiobot.agentsdk.tools.ToolResult

@ToolDescription(
  summary = "Finds all the files inside the project containing the given pattern",
  instructions =
    "Use this tool when searching for regular expression patterns. For a literal string or an " +
      "uncertain symbol, consider the `code_search` tool instead. `before`, `after` and " +
      "`context` add lines around each match like grep's -B, -A and -C (at most 20); " +
      "`directory` limits the search to a path and `fileFilter` to file names matching a glob " +
      "such as \"*.kt\".\n\n" + PAGINATION_INSTRUCTIONS,
  examples = ["grep(pattern = \"val x = 1\")", "grep(pattern = \"bar\", fileFilter = \"*.kt\")"],
)
@ToolResult(
  description = BASE_SEARCH_RESULT_DESCRIPTION + "the file path and the matched lines in it."
)
/**
 * maxResults caps how many matches a search collects. maxResultsInResponse caps how many of them
 * the answer and payload show; the rest go to an overflow file.
 */
class GrepTool(
  private val maxResults: Int = MAX_SEARCH_TOOL_RESULTS,
  private val maxResultsInResponse: Int = MAX_SEARCH_RESULTS_IN_RESPONSE,
) : Tool<GrepToolArgs> {
  override val name = "grep"

  /**
   * Names the stored payload type and pairs with payloadSerializer, so both describe GrepPayload.
   */
  override val serializationId = "GrepPayload_GrepTool_v1"

  override val payloadSerializer
    get() = GrepPayload.serializer()

  override fun createHandler(context: ToolContext, args: GrepToolArgs): ToolHandler =
    GrepToolHandler(context, args, maxResults, maxResultsInResponse)
}
