/*
 * Declares the read_url tool. Its annotations tell the model that each read needs the user's
 * approval and that it should say what to extract, and every call gets a new ReadUrlToolHandler.
 */
package com.google.aiplugin.agents.tools.read

import com.google.studiobot.agentsdk.tools.Tool
import com.google.studiobot.agentsdk.tools.ToolContext
import com.google.studiobot.agentsdk.tools.ToolDescription
import com.google.studiobot.agentsdk.tools.ToolHandler
import com.google.studiobot.agentsdk.tools.ToolResult

@ToolDescription(
  summary = "Retrieves and processes the contents of the given URL based on instructions",
  instructions =
    "Each time you request to read a URL, the user has to approve it. The user may deny a " +
      "request, in which case you should not try reading the same URL again. Provide specific " +
      "instructions on what information you want to extract from the page.",
)
@ToolResult(
  description =
    "The processed contents of the URL, or an error message if the URL could not be read or if " +
      "the user did not approve the request."
)
class ReadUrlTool : Tool<ReadUrlArgs> {
  override val name = "read_url"

  /**
   * The handler receives the call's context and arguments; the tool itself keeps nothing between
   * calls.
   */
  override fun createHandler(context: ToolContext, args: ReadUrlArgs): ToolHandler =
    ReadUrlToolHandler(context, args)
}
