package com.google.aiplugin.agents.tools.ui

import com.google.aiplugin.agents.Response
import com.google.aiplugin.agents.Tool
import com.google.aiplugin.agents.ToolHandler
import com.google.aiplugin.agents.tools.ToolArgument
import com.google.aiplugin.agents.tools.ToolContext
import com.google.aiplugin.agents.tools.ToolDescription
import com.google.aiplugin.agents.tools.ToolResult
import kotlinx.coroutines.CompletableDeferred
import kotlinx.serialization.Serializable

@ToolDescription(
  summary = "Asks the user a question and waits for the answer",
  description =
    "Use this tool when the request is unclear or a choice needs the user. Offer the likely " +
      "answers as options when there are some; the user may also answer in their own words.",
)
@ToolResult(description = "Returns the user's answer")
/** Asks the user; the chat shows the question of the running [Handler] and passes the answer on. */
class AskUserToolV1 : Tool<AskUserToolV1.Args> {
  /** The arguments of a call. */
  @Serializable
  data class Args(
    @ToolArgument(description = "The question for the user") val question: String,
    @ToolArgument(description = "Answers the user can pick, if any")
    val options: List<String> = emptyList(),
  )

  override val name = "ask_user"

  override fun getRunningDisplayText(args: Args) = "Asking: ${args.question}"

  override fun getCompletedDisplayText(args: Args) = "Asked: ${args.question}"

  override fun createHandler(context: ToolContext, args: Args) = Handler(args)

  /** Waits until the user answers [args]' question through [answer]. */
  class Handler(val args: Args) : ToolHandler {
    private val answer = CompletableDeferred<String>()

    /** Gives the user's [text] as the answer. */
    fun answer(text: String) {
      answer.complete(text)
    }

    override suspend fun handle(): Response = Response.success(answer.await())
  }
}
