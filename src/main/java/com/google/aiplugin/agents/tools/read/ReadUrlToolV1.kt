/*
 * Declares the "read_url" tool for agents. Its annotations give the model a summary, usage
 * instructions and a result description, and the display-text methods fetch bundle messages with
 * the URL as argument. createHandler builds a live handler for a new call. restoreHandler rebuilds
 * one from a stored response without running the request again.
 */
package com.google.aiplugin.agents.tools.read

import com.google.aiplugin.agents.AgentsCoreBundle
import com.google.aiplugin.agents.BasicToolIcon
import com.google.aiplugin.agents.Response
import com.google.aiplugin.agents.Tool
import com.google.aiplugin.agents.ToolCallMetadata
import com.google.aiplugin.agents.ToolHandler
import com.google.aiplugin.agents.tools.ToolContext
import com.google.aiplugin.agents.tools.ToolDescription
import com.google.aiplugin.agents.tools.ToolResult
import com.intellij.openapi.project.Project
import com.intellij.util.concurrency.annotations.RequiresBackgroundThread
import org.jetbrains.annotations.Nls

@ToolDescription(
  summary = "Retrieves and processes the contents of the given URL based on instructions",
  instructions =
    "Each time you request to read a URL, the user has to approve it. The user may deny a request, in which case you should not try reading the same URL again. Provide specific instructions on what information you want to extract from the page.",
  examples = [],
)
@ToolResult(
  description =
    "The processed contents of the URL, or an error message if the URL could not be read or if the user did not approve the request."
)
internal class ReadUrlToolV1 : Tool<ReadUrlArgsV1> {
  override val name: String = "read_url"

  override val icon = BasicToolIcon.WEB

  /**
   * The running and completed texts use separate bundle keys, both formatted with args.url.
   */
  @Nls
  override fun getRunningDisplayText(args: ReadUrlArgsV1): String {
    return AgentsCoreBundle.message("sml.studiobot.agent.tool.readUrl.running", args.url)
  }

  @Nls
  override fun getCompletedDisplayText(args: ReadUrlArgsV1): String {
    return AgentsCoreBundle.message("sml.studiobot.agent.tool.readUrl.completed", args.url)
  }

  override fun createHandler(context: ToolContext, args: ReadUrlArgsV1): ToolHandler {
    return ReadUrlHandlerImpl(context, args)
  }

  /**
   * Annotated as background-thread only, so callers must not invoke it on the UI thread.
   */
  @RequiresBackgroundThread
  override suspend fun restoreHandler(
    project: Project,
    args: ReadUrlArgsV1,
    response: Response,
    metadata: ToolCallMetadata,
  ): ToolHandler {
    // "Error: 404" gives false, a null status gives null == false, which is also false, and any
    // other status such as "OK" gives true.
    val approved = response.status?.startsWith("Error: ") == false
    // The second constructor argument is always passed as null when restoring.
    return RestoredReadUrlHandler(args, null, approved)
  }
}
