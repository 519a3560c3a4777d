package com.android.studio.ml.npa.tools

import com.google.aiplugin.agents.Response
import com.google.aiplugin.agents.Tool
import com.google.aiplugin.agents.ToolHandler
import com.google.aiplugin.agents.tools.ToolArgument
import com.google.aiplugin.agents.tools.ToolContext
import com.google.aiplugin.agents.tools.ToolDescription
import com.google.aiplugin.agents.tools.ToolResult
import kotlinx.serialization.Serializable

/** Tools that stand in for the user when the new-project agent runs in evaluation mode. */
object EvalTools {
  /** ask_user that answers at once, since no user watches an evaluation run. */
  @ToolDescription(summary = "Asks the user a question.")
  @ToolResult(description = "The user's answer.")
  class FakeAskUserTool : Tool<FakeAskUserTool.Args> {
    override val name: String = "ask_user"

    override fun getRunningDisplayText(args: Args) = "Asking: ${args.question}"

    override fun getCompletedDisplayText(args: Args) = "Asked: ${args.question}"

    override fun createHandler(context: ToolContext, args: Args): ToolHandler =
      object : ToolHandler {
        override suspend fun handle() =
          Response.success("The user is not available; proceed with your best judgment.")
      }

    @Serializable
    data class Args(@ToolArgument(description = "The question for the user") val question: String)
  }
}
