/*
 * Runs a web search tool call in two stages once the web-search permission is approved. First the
 * model reduces the query to search terms, and the knowledge-base search and fetch tools from
 * ToolsProvider extensions turn those terms into joined page text. That text, if any, is appended
 * to the user's query for a second model call with WEB_SEARCH_PROMPT, whose answer becomes the
 * step's response and payload. An unrelated query, a missing tool or a failed sub-tool gives empty
 * context, so the search still runs on the bare query. Other exceptions, including JSON parse
 * errors, become an error response.
 */
package com.google.aiplugin.agents.tools.websearch

import com.google.aiplugin.agents.tools.search.SearchResult
import com.google.studiobot.agentsdk.permissions.SharedPermissions
import com.google.studiobot.agentsdk.tools.ToolContext
import com.google.studiobot.agentsdk.tools.ToolHandler
import com.google.studiobot.agentsdk.tools.ToolsProvider
import com.google.studiobot.agentsdk.trajectory.MutableToolCallStep
import com.google.studiobot.agentsdk.trajectory.MutableToolCallStepImpl
import com.google.studiobot.agentsdk.trajectory.Trajectory
import com.google.studiobot.datamodel.tools.Response
import com.google.studiobot.datamodel.tools.ToolExecutionStatus
import com.google.studiobot.datamodel.tools.ToolSetId
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.jetbrains.annotations.VisibleForTesting

/**
 * Tool handler for web search.
 *
 * First searches the Android Knowledge Base for relevant context, then asks
 * the model to search the web.
 */
class WebSearchHandler(val context: ToolContext, val args: WebSearchArgs) : ToolHandler {

  override suspend fun run(step: MutableToolCallStep, trajectory: Trajectory) {
    // The payload holds the args before approval, so a denied request returns with it set and no
    // response assigned here.
    step.updatePayload(WebSearchPayload(args))
    val permissionApproved =
      context.isPermissionApproved(step, SharedPermissions.WEB_SEARCH_PERMISSION.request())
    if (!permissionApproved) return

    try {
      val kbContext = searchAkbDocs(trajectory)
      // For query "Compose animation" with fetched text T, the model gets the query, a blank line,
      // ADDING_KB_CONTEXT_IN_QUERY, a newline, then T.
      val query =
        if (kbContext.isNotEmpty()) {
          """${args.query}

$ADDING_KB_CONTEXT_IN_QUERY
$kbContext"""
        } else {
          args.query
        }
      val result = context.queryModel(query, WEB_SEARCH_PROMPT, true)
      if (result != null) {
        // The whole model answer fills the fifth SearchResult field, and the rest are false, empty
        // or zero.
        val mockSearchResult = listOf(SearchResult(false, "", "", 0, result, false))
        step.updatePayload(WebSearchPayload(args, mockSearchResult))
      }
      // Success is recorded even when the model returned null.
      step.response = Response.success(result)
    } catch (e: CancellationException) {
      throw e
    } catch (e: Exception) {
      step.response =
        Response.error(
          "The search request resulted in an error: ${e.message}",
          ToolExecutionStatus.ERROR_OCCURRED,
        )
    }
  }

  private suspend fun searchAkbDocs(trajectory: Trajectory): String {
    val project = context.project
    val tools =
      ToolsProvider.EP_NAME.extensionList
        .flatMap { it.getInstance(project, ToolSetId.KNOWLEDGE_BASE)?.getTools(project) ?: emptyList() }

    val kbQuery = context.queryModel(args.query, KB_SEARCH_PROMPT, false) ?: return ""

    // An answer made only of quotes and whitespace means the query is unrelated.
    if (kbQuery.all { it == '"' || it.isWhitespace() }) return ""

    val searchTool = tools.find { it.name == "search_android_docs" } ?: return ""
    // Both tools must exist before the search runs, because search results alone give no context.
    val fetchTool = tools.find { it.name == "fetch_android_docs" } ?: return ""
    val searchHandler = searchTool.createToolHandler(context, mapOf("query" to kbQuery))
    // Each sub-tool runs on its own new step, not the web search step, and its outcome is read
    // back from that step.
    val searchStep = createMutableStep("search_android_docs", mapOf("query" to kbQuery))
    searchHandler.run(searchStep, trajectory)

    val searchResult = searchStep.response.message
    if (searchStep.response.executionStatus.isError || searchResult == null) return ""

    // Throws if the message is not a JSON object, and run's catch turns that into an error
    // response.
    val resultsJson = Json.decodeFromString<JsonObject>(searchResult)
    val urls =
      resultsJson["results"]?.jsonArray?.take(MAX_KB_DOCS_USED_FOR_CONTEXT)?.mapNotNull {
        it.jsonObject["url"]?.jsonPrimitive?.contentOrNull
      } ?: return ""

    if (urls.isEmpty()) return ""

    val fetchHandler = fetchTool.createToolHandler(context, mapOf("urls" to urls))
    val fetchStep = createMutableStep("fetch_android_docs", mapOf("urls" to urls))
    fetchHandler.run(fetchStep, trajectory)

    val fetchResult = fetchStep.response.message
    if (fetchStep.response.executionStatus.isError || fetchResult == null) return ""

    val contentJson = Json.decodeFromString<JsonObject>(fetchResult)
    // Contents are joined with a blank line between documents, and a missing results array yields
    // empty context.
    return contentJson["results"]?.jsonArray?.mapNotNull {
      it.jsonObject["content"]?.jsonPrimitive?.contentOrNull
    }?.joinToString("\n\n") ?: ""
  }

  private fun createMutableStep(name: String, args: Map<String, Any?>): MutableToolCallStep =
    MutableToolCallStepImpl(name, args)

  companion object {
    const val MAX_KB_DOCS_USED_FOR_CONTEXT: Int = 5

    @VisibleForTesting
    const val KB_SEARCH_PROMPT =
      "If the query involves 1st-party Android development (AndroidX, Android SDK, Firebase, Kotlin)," +
        " output ONLY the core search terms (e.g., \"Compose animation\")." +
        " If unrelated, output an empty string. Never include conversational text."

    @VisibleForTesting
    const val ADDING_KB_CONTEXT_IN_QUERY =
      "Here is some relevant documentation from Android Knowledge Base:"

    @VisibleForTesting
    const val WEB_SEARCH_PROMPT =
      "You are a helpful research assistant specializing in retrieving and" +
        " summarizing information from the web. Search the web for the given query and" +
        " summarize the results. If web search and the Android Knowledge Base conflict," +
        " treat the Android Knowledge Base as your absolute source of truth."
  }
}
