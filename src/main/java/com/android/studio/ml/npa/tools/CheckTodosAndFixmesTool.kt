package com.android.studio.ml.npa.tools

import com.google.aiplugin.agents.tools.search.MAX_SEARCH_RESULTS_IN_RESPONSE
import com.google.aiplugin.agents.tools.search.MAX_SEARCH_TOOL_RESULTS
import com.google.studiobot.agentsdk.tools.Tool
import com.google.studiobot.agentsdk.tools.ToolArgument
import com.google.studiobot.agentsdk.tools.ToolContext
import com.google.studiobot.agentsdk.tools.ToolDescription
import com.google.studiobot.agentsdk.tools.ToolHandler
import com.google.studiobot.agentsdk.tools.ToolResult
import kotlinx.serialization.Serializable

/** The arguments of check_todos_and_fixmes. */
@Serializable
data class CheckTodosAndFixmesArgs(
  @ToolArgument(
    description = "The directory to check, absolute or project-relative; empty for the project"
  )
  val directory: String = ""
)

/** Lists the TODO and FIXME comments of the project. */
@ToolDescription(
  summary = "Lists the TODO and FIXME comments of the project or of one directory.",
  description = "Use it to find work left unfinished before reporting a task as done.",
)
@ToolResult(description = "The TODO and FIXME lines grouped by root and file, with line numbers.")
class CheckTodosAndFixmesTool : Tool<CheckTodosAndFixmesArgs> {
  override val name: String = "check_todos_and_fixmes"

  /**
   * serializationId names the payload format, and payloadSerializer encodes it, so the two are
   * kept together.
   */
  override val serializationId: String = "CheckTodosAndFixmesPayload_CheckTodosAndFixmesTool_v1"

  override val payloadSerializer
    get() = CheckTodosAndFixmesPayload.serializer()

  /**
   * The caps come from the search tools' MAX_SEARCH_TOOL_RESULTS and
   * MAX_SEARCH_RESULTS_IN_RESPONSE, so changing those also changes this tool.
   */
  override fun createHandler(context: ToolContext, args: CheckTodosAndFixmesArgs): ToolHandler =
    CheckTodosAndFixmesHandler(
      context,
      args,
      maxResults = MAX_SEARCH_TOOL_RESULTS,
      maxResultsInResponse = MAX_SEARCH_RESULTS_IN_RESPONSE,
    )

  /** One TODO line, as written to the overflow file. */
  @Serializable
  data class InternalResult(
    val file: String,
    val line: Int,
    val text: String,
    val contentRootPath: String?,
  )
}
