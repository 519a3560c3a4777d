/*
 * Returns the stored text of Android documentation articles for the urls an agent passes, taken
 * from the shared KbIndexerService. One Handler is made per call with its arguments. The handler
 * checks that the service exists and has loaded its index, then looks up each url and answers with
 * a JSON list of the articles it found.
 */
package com.google.aiplugin.rag.doc

import com.google.aiplugin.agents.BasicToolIcon
import com.google.aiplugin.agents.Response
import com.google.aiplugin.agents.Tool
import com.google.aiplugin.agents.ToolHandler
import com.google.aiplugin.agents.tools.ToolArgument
import com.google.aiplugin.agents.tools.ToolContext
import com.google.aiplugin.agents.tools.ToolDescription
import com.google.aiplugin.agents.tools.ToolResult
import com.google.aiplugin.rag.RagIndexerBundle
import com.google.gson.Gson
import kotlinx.serialization.Serializable
import org.jetbrains.annotations.Nls

@ToolDescription(
  summary = "Fetches the contents of Android Knowledge Base articles by their urls",
  instructions = "Pass one or more urls that `search_android_docs` returned.",
  examples = ["fetch_android_docs([\"https://developer.android.com/develop/ui/compose/state\"])"],
)
@ToolResult(description = "Returns the url and content of each article found")
class KbArticleLookupToolV1 : Tool<KbArticleLookupToolV1.Args> {
  /** Looked up once and shared by the tool's handlers; null when the docs are not available. */
  private val indexerService = KbIndexerService.getInstance()

  override val name: String = "fetch_android_docs"

  override val icon: BasicToolIcon = BasicToolIcon.KNOWLEDGE

  @Nls
  override fun getRunningDisplayText(args: Args): String =
    RagIndexerBundle.message("sml.studiobot.indexer.tool.kbFetch.running")

  @Nls
  override fun getCompletedDisplayText(args: Args): String =
    RagIndexerBundle.message("sml.studiobot.indexer.tool.kbFetch.completed")

  override fun createHandler(context: ToolContext, args: Args): ToolHandler =
    Handler(indexerService, args)

  @Serializable
  data class Args(
    @ToolArgument(description = "The urls of the articles to fetch.") val urls: List<String>
  )

  /** An article's [content] as the tool returns it. */
  private data class Article(val url: String, val content: String)

  class Handler(private val indexerService: KbIndexerService?, private val args: Args) :
    ToolHandler {
    override suspend fun handle(): Response {
      if (indexerService == null) {
        return Response.error(
          "KB Indexer service is not available.",
          Response.ToolExecutionStatus.ERROR_OCCURRED,
        )
      }
      // This runs before any lookup: after a failed load the article map is empty and would
      // otherwise give a misleading "no article found".
      checkIndexerStatusIssueV1(indexerService)?.let { return it }
      // Matching is by exact url. Unknown urls are dropped without notice, so a partial hit still
      // succeeds; for example, two urls with one known give a one-item list.
      val articles =
        args.urls.mapNotNull { url ->
          indexerService.articles[url]?.let { Article(url, it.content) }
        }
      if (articles.isEmpty()) {
        return Response.error("No article found for ${args.urls.joinToString()}")
      }
      // Gson serialises the fields of Article, giving {"results":[{"url":…,"content":…}]}.
      return Response.success(Gson().toJson(mapOf("results" to articles)))
    }
  }
}
