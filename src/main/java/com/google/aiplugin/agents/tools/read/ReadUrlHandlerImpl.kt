/*
 * Reads a web page for the agent. It checks the URL's scheme and syntax, then waits for the user's
 * permission while publishing the approval status in its state flow. It then fetches the page,
 * turns it into plain text with Jsoup, and asks the model to take out what the instructions
 * request. Failures become error responses, while cancellation is rethrown after a still-pending
 * request is marked rejected.
 */
package com.google.aiplugin.agents.tools.read

import com.google.aiplugin.agents.DefaultToolStateWithApproval
import com.google.aiplugin.agents.Response
import com.google.aiplugin.agents.Response.ToolExecutionStatus
import com.google.aiplugin.agents.getAndWaitForPermission
import com.google.aiplugin.agents.tools.SettableApprovalProvider
import com.google.aiplugin.agents.tools.ToolContext
import com.google.aiplugin.agents.tools.UserApprovalProvider.ApprovalStatus
import com.google.studiobot.agentsdk.permissions.SharedPermissions
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.runInterruptible
import org.jsoup.Jsoup

/** The most page text passed on to the model. */
private const val MAX_PAGE_TEXT = 30_000

/**
 * Runs one read_url call: once the user allows it, gets the page, and has the model take from
 * its text what the instructions ask for.
 */
class ReadUrlHandlerImpl(
  private val context: ToolContext,
  override val args: ReadUrlArgsV1,
  override val approvalProvider: SettableApprovalProvider? =
    context.userApprovalProvider as? SettableApprovalProvider,
) : ReadUrlHandler {
  /**
   * Holds the approval status the UI observes; it is replaced with each status reported while
   * permission is awaited.
   */
  private val _state = MutableStateFlow(DefaultToolStateWithApproval())
  override val state: StateFlow<DefaultToolStateWithApproval> = _state.asStateFlow()

  override suspend fun handle(): Response {
    try {
      return doHandle()
    } catch (e: CancellationException) {
      // A request still waiting for the user counts as rejected once the call is cancelled.
      if (_state.value.approvalStatus is ApprovalStatus.AskForPermission) {
        _state.value = _state.value.copy(approvalStatus = ApprovalStatus.Rejected)
      }
      throw e
    }
  }

  private suspend fun doHandle(): Response {
    if (!args.url.startsWith("http://") && !args.url.startsWith("https://")) {
      return Response.error("Invalid URL: only http and https are supported")
    }
    val uri =
      try {
        URI(args.url)
      } catch (e: Exception) {
        return Response.error("Invalid URL: ${e.message}")
      }
    val request = SharedPermissions.READ_URL_PERMISSION.request(args.url)
    val approval =
      context.getAndWaitForPermission(request) { _state.value = DefaultToolStateWithApproval(it) }
    if (approval == ApprovalStatus.Rejected) {
      return Response.error(
        "User rejected reading the URL",
        ToolExecutionStatus.ERR_USER_REJECTED_PROPOSAL,
      )
    }
    // A new client is built for each call, following redirects except from https to http.
    // runInterruptible on the IO dispatcher lets cancellation interrupt the blocking send.
    return try {
      val response =
        runInterruptible(Dispatchers.IO) {
          HttpClient.newBuilder()
            .followRedirects(HttpClient.Redirect.NORMAL)
            .build()
            .send(HttpRequest.newBuilder(uri).GET().build(), HttpResponse.BodyHandlers.ofString())
        }
      // Any status other than 200 is an error, other 2xx codes included.
      if (response.statusCode() != 200) {
        return Response.error("The URL request failed with status code ${response.statusCode()}")
      }
      // Only the first 30,000 characters of the page text reach the model, so a longer page is cut
      // off.
      val text = Jsoup.parse(response.body()).text().take(MAX_PAGE_TEXT)
      val answer =
        context.queryModel(
          """
          Take from the page at "${args.url}" what these instructions ask for:
          "${args.searchInstructions}"
          If the page does not hold it, say so.

          --- PAGE TEXT ---
          $text
          --- END OF PAGE TEXT ---
          """
            .trimIndent()
        )
      if (answer.isNullOrBlank()) Response.error("The model could not read the page")
      else Response.success(answer)
    } catch (e: CancellationException) {
      // Rethrown ahead of the generic catch so that handle() can mark pending approval as rejected
      // and the coroutine stops.
      throw e
    } catch (e: Exception) {
      Response.error("The URL request failed: ${e.message}")
    }
  }
}
