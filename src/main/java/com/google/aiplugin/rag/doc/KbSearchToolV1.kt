/*
 * Exposes keyword search over an Android documentation knowledge base as an agent tool. The tool
 * resolves the indexer service once, when it is constructed, and gives that service and the call's
 * arguments to a new Handler for each call. The handler first checks for an indexer status issue
 * and returns that response if there is one. Otherwise it runs the search, trims the results with
 * a score-drop filter and returns them as JSON.
 */
package com.google.aiplugin.rag.doc

import com.google.aiplugin.agents.BasicToolIcon
import com.google.aiplugin.agents.Response
import com.google.aiplugin.agents.Tool
import com.google.aiplugin.agents.ToolCallMetadata
import com.google.aiplugin.agents.ToolHandler
import com.google.aiplugin.agents.tools.ToolArgument
import com.google.aiplugin.agents.tools.ToolContext
import com.google.aiplugin.agents.tools.ToolDescription
import com.google.aiplugin.agents.tools.ToolResult
import com.google.aiplugin.rag.RagIndexerBundle
import com.google.aiplugin.rag.processing.filterByScoreDrop
import com.google.gson.Gson
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.intellij.util.concurrency.annotations.RequiresBackgroundThread
import kotlinx.serialization.Serializable
import org.jetbrains.annotations.Nls

/**
 * The escapes in the second example produce search_android_docs("Animations \"Jetpack Compose\""),
 * which shows a quoted phrase inside a query.
 */
@ToolDescription(
  summary = "Searches authoritative, high-quality Android developer documentation in the Android Knowledge Base.",
  description =
    """
By providing a few keywords, this tool will return high quality articles that
contain examples or guidance on how to use Android APIs or libraries.
Use this tool to obtain additional information on how to achieve Android-specific tasks
or to know more about Android APIs, surfaces, libraries or devices.

Always use this tool to get the most up-to-date information about Android concepts. Typical
good use cases are:
  - Finding migration guides for APIs.
  - Finding examples for APIs.
  - Finding up-to-date information about Android APIs.
  - Finding best practices for Android concepts.
""",
  instructions =
    "After calling this tool, use the `fetch_android_docs` tool to fetch the contents " +
      "passing one of more `url`s.",
  examples =
    [
      "search_android_docs(\"Android XR\")",
      "search_android_docs(\"Animations \\\"Jetpack Compose\\\"\")",
    ],
)
@ToolResult(description = "Returns search results containing title, keywords, description and url")
class KbSearchToolV1 : Tool<KbSearchToolV1.Args> {
  /**
   * The value may be null, as the nullable Handler parameter allows; every handler this tool
   * creates shares the same instance.
   */
  private val indexerService = KbIndexerService.getInstance()

  override val name: String = "search_android_docs"

  override val icon: BasicToolIcon = BasicToolIcon.KNOWLEDGE

  @Nls
  override fun getRunningDisplayText(args: Args): String =
    RagIndexerBundle.message("sml.studiobot.indexer.tool.kbSearch.running")

  @Nls
  override fun getCompletedDisplayText(args: Args): String =
    RagIndexerBundle.message("sml.studiobot.indexer.tool.kbSearch.completed")

  @RequiresBackgroundThread
  override suspend fun restoreHandler(
    project: Project,
    args: Args,
    response: Response,
    metadata: ToolCallMetadata,
  ): ToolHandler? {
    // Returns null for every restored call, so no handler is rebuilt from a saved response.
    return null
  }

  override fun createHandler(context: ToolContext, args: Args): Handler =
    Handler(indexerService, args)

  /**
   * The query goes to search unchanged, with no trimming or empty check here.
   */
  @Serializable data class Args(
    @ToolArgument(description = "Keywords to search for to find documentation.")
    val query: String
  )

  class Handler(
    private val indexerService: KbIndexerService?,
    private val args: Args
  ) : ToolHandler {
    private val log = Logger.getInstance(Handler::class.java)

    override suspend fun handle(): Response {
      // A missing service yields an error response with ERROR_OCCURRED instead of an exception.
      if (indexerService == null) {
        return Response.error(
          "KB Indexer service is not available.",
          Response.ToolExecutionStatus.ERROR_OCCURRED,
        )
      }
      log.debug("Searching for docs: {}", args.query)

      // An indexer status issue takes precedence over searching.
      return checkIndexerStatusIssueV1(indexerService)
        ?: with(indexerService.search(args.query)) {
          // copy keeps the other fields of the search result and replaces only results with the
          // filtered list.
          Response.success(Gson().toJson(copy(results = results.filterByScoreDrop())))
        }
    }
  }
}
