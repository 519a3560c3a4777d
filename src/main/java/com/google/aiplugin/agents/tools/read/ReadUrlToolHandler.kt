/*
 * Reads a web page for an agent tool step and answers the user's instructions about it with the
 * model. The step payload is recorded first, and user permission is checked. The URL is then
 * validated, fetched over HTTP, reduced to its visible text, capped in size and embedded in a
 * prompt. Each failure sets an error response and returns early, and the success path sets the
 * model's answer. Coroutine cancellation is rethrown rather than reported.
 */
package com.google.aiplugin.agents.tools.read

import com.google.studiobot.agentsdk.permissions.SharedPermissions
import com.google.studiobot.agentsdk.tools.ToolContext
import com.google.studiobot.agentsdk.tools.ToolHandler
import com.google.studiobot.agentsdk.trajectory.MutableToolCallStep
import com.google.studiobot.agentsdk.trajectory.Trajectory
import com.google.studiobot.datamodel.tools.Response
import com.google.studiobot.datamodel.tools.ToolExecutionStatus
import java.net.URI
import java.net.URISyntaxException
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible
import org.jsoup.Jsoup

class ReadUrlToolHandler(
  private val context: ToolContext,
  private val args: ReadUrlArgs
) : ToolHandler {
  override suspend fun run(step: MutableToolCallStep, trajectory: Trajectory) {
    // The payload is recorded before the permission check, so the step carries its arguments even
    // when the request is denied.
    step.updatePayload(createPayload(args))

    val permissionRequest = SharedPermissions.READ_URL_PERMISSION.request(args.url)
    // When permission is not approved, this method returns without setting any response itself.
    if (!context.isPermissionApproved(step, permissionRequest)) {
      return
    }

    if (!args.url.startsWith("http://") && !args.url.startsWith("https://")) {
      step.setResponse(
        Response.error(
          "Error: Invalid URL protocol. Only http and https are supported.",
          ToolExecutionStatus.ERROR_OCCURRED
        )
      )
      return
    }

    val uri = try {
      URI(args.url)
    } catch (e: URISyntaxException) {
      // The URISyntaxException message has its trailing ": Not a valid URL" text removed before
      // being shown, which leaves the offending input and reason.
      step.setResponse(
        Response.error(
          "Error: Not a valid URL: ${e.message?.removeSuffix(": Not a valid URL")}",
          ToolExecutionStatus.ERROR_OCCURRED
        )
      )
      return
    }

    // NORMAL redirect policy follows redirects except from https to http, so a downgrade redirect
    // surfaces as a 3xx status below.
    val client = HttpClient.newBuilder().followRedirects(HttpClient.Redirect.NORMAL).build()
    val request = try {
      HttpRequest.newBuilder().uri(uri).GET().build()
    } catch (e: Exception) {
      step.setResponse(
        Response.error(
          "Error: Invalid request: ${e.message}",
          ToolExecutionStatus.ERROR_OCCURRED
        )
      )
      return
    }

    try {
      // runInterruptible runs the blocking send on the IO dispatcher and interrupts that thread if
      // the coroutine is cancelled, so a cancelled call stops waiting on the network.
      val response = runInterruptible(Dispatchers.IO) {
        client.send(request, HttpResponse.BodyHandlers.ofString())
      }

      // Only exactly 200 counts as success; 204, 206 or an unfollowed 3xx are all reported as
      // errors.
      if (response.statusCode() != 200) {
        step.setResponse(
          Response.error(
            "The URL request resulted in an error with status code ${response.statusCode()}",
            ToolExecutionStatus.ERROR_OCCURRED
          )
        )
        return
      }

      val contents = response.body()
      // Extract the visible text from the HTML; fall back to the raw body if parsing fails.
      val cleanedContents = try {
        Jsoup.parse(contents).text()
      } catch (e: Exception) {
        contents
      }

      // Keep the prompt sent to the model bounded in size.
      val maxLimit = 30000
      // Length is counted in UTF-16 chars, so a 45,000-char text keeps its first 30,000 chars and
      // the rest is dropped silently.
      val truncatedContents = if (cleanedContents.length > maxLimit) {
        cleanedContents.take(maxLimit)
      } else {
        cleanedContents
      }

      val promptText = """
          The user requested to extract information from the following URL: "${args.url}"
          Specific instructions: "${args.instructions}"

          Below is the content of the page. Please use it to answer the user's request.
          If the content does not contain the requested information, say so.
          
          --- CONTENT START ---
          $truncatedContents
          --- CONTENT END ---
          """.trimIndent()

      val aiAnalysis = context.queryModel(promptText)
      // A null, empty or whitespace-only model answer is treated as a failure rather than
      // returned.
      if (aiAnalysis.isNullOrBlank()) {
        step.setResponse(
          Response.error(
            "The AI model failed to extract information from the page.",
            ToolExecutionStatus.ERROR_OCCURRED
          )
        )
      } else {
        step.setResponse(
          Response.success(aiAnalysis)
        )
      }

    } catch (e: CancellationException) {
      // CancellationException is an Exception, so this catch must come before the generic one or
      // cancellation would be swallowed into an error response.
      throw e
    } catch (e: Exception) {
      step.setResponse(
        Response.error(
          "The URL request resulted in an error: ${e.message}",
          ToolExecutionStatus.ERROR_OCCURRED
        )
      )
    }
  }
}
