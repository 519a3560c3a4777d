/*
 * Declares the ask_user tool, through which the model asks the user a question with a list of
 * options. The model sends Args, and each call gets its own AskUserToolHandler built from those
 * Args and the call's context. The AskUserPayload on the step shows the question while waiting and
 * the question plus the picked options once answered. The answer_type text lists 'single_choice'
 * and 'multi_choice', the same strings as the QuestionType labels.
 */
package com.google.studiobot.agentsdk.impl.tools

import com.google.studiobot.agentsdk.tools.Tool
import com.google.studiobot.agentsdk.tools.ToolArgument
import com.google.studiobot.agentsdk.tools.ToolCallPayload
import com.google.studiobot.agentsdk.tools.ToolContext
import com.google.studiobot.agentsdk.tools.ToolDescription
import com.google.studiobot.agentsdk.tools.ToolHandler
import com.google.studiobot.agentsdk.tools.ToolResult
import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable

/** Asks the user a question with options to pick from, and waits for the answer. */
@ToolDescription(
  summary = "Asks the user a question and lets them pick one or more of the given options.",
  instructions =
    "Use it when a decision is the user's to make or the request is ambiguous; do not use it " +
      "for what you can find out with other tools. Give short, distinct options.",
)
@ToolResult("The options the user picked, as a JSON array of strings.")
class AskUserTool : Tool<AskUserTool.Args> {
  /** The arguments of ask_user. */
  @Suppress("PropertyName")
  @Serializable
  data class Args(
    @ToolArgument("The question to ask.") val question: String,
    @ToolArgument("'single_choice' if the user picks one option, 'multi_choice' if several.")
    val answer_type: String,
    @ToolArgument("The options the user picks from.") val options: List<String>,
  )

  /**
   * The name the model uses to call the tool.
   */
  override val name: String = "ask_user"

  override val serializationId: String = "ask_user"

  /**
   * Returns a new AskUserPayload serializer on each access.
   */
  override val payloadSerializer: KSerializer<AskUserPayload>
    get() = AskUserPayload.serializer()

  /**
   * Builds a new handler for each call, tied to that call's context and arguments.
   */
  override fun createHandler(context: ToolContext, args: Args): ToolHandler =
    AskUserToolHandler(context, args)
}

/** The payload of an ask_user call: the question in [args] and, once answered, the [result]. */
@Serializable
data class AskUserPayload(
  override val args: AskUserTool.Args,
  val result: List<String>? = null,
) : ToolCallPayload<AskUserTool.Args> {
  /**
   * Shows only the question while no answer is recorded.
   */
  override val runningDisplayText: String
    get() = args.question

  /**
   * With the question "Which module?" and result ["app", "lib"], this gives "Which module? app,
   * lib". A null result gives only the question, and an empty list gives the question followed by
   * a space.
   */
  override val completedDisplayText: String
    get() = result?.let { "${args.question} ${it.joinToString(", ")}" } ?: args.question
}
