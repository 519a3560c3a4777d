/*
 * Asks the user a question for a tool call and returns the answer to the model as JSON. run first
 * records the arguments as the step payload. It rejects an answer_type that matches no
 * QuestionType label, or an empty option list, with MALFORMATTED_TOOL_CALL. Otherwise it uses a
 * fixed reply when the eval.id system property is set, or waits on context.requestUserInput. The
 * result is then stored in both the payload and the response.
 */
package com.google.studiobot.agentsdk.impl.tools

import com.google.gson.Gson
import com.google.studiobot.agentsdk.tools.ToolContext
import com.google.studiobot.agentsdk.tools.ToolHandler
import com.google.studiobot.agentsdk.trajectory.MutableToolCallStep
import com.google.studiobot.agentsdk.trajectory.Trajectory
import com.google.studiobot.datamodel.tools.Response
import com.google.studiobot.datamodel.tools.ToolExecutionStatus

internal class AskUserToolHandler(
  private val context: ToolContext,
  private val args: AskUserTool.Args,
) : ToolHandler {
  override suspend fun run(step: MutableToolCallStep, trajectory: Trajectory) {
    val payload = AskUserPayload(args = args)
    step.updatePayload(payload)
    val answerType = QuestionType.entries.find { it.label == args.answer_type }

    if (answerType == null) {
      step.setResponse(
        Response.error(
          "Incorrect value for `answer_type` parameter. " +
            "Acceptable values are 'single_choice' or 'multi_choice'",
          ToolExecutionStatus.MALFORMATTED_TOOL_CALL,
        )
      )
      return
    }

    if (args.options.isEmpty()) {
      step.setResponse(
        Response.error(
          "The `options` list cannot be empty.",
          ToolExecutionStatus.MALFORMATTED_TOOL_CALL,
        )
      )
      return
    }

    // Duplicates are dropped, keeping first-seen order, e.g. ["a","b","a"] becomes ["a","b"]; only
    // the user request sees this list.
    val finalOptions = args.options.distinct()

    val result =
      if (System.getProperty("eval.id") != null) {
        // Return pre-defined result for evals.
        listOf("The user is not available. Pick the most reasonable option(s).")
      } else {
        val userInputRequest =
          AskUserRequest(question = args.question, answerType = answerType, options = finalOptions)
        context.requestUserInput(step, userInputRequest)
      }
    // The copy keeps args and adds the result; in the eval branch, the response is a one-element
    // JSON array.
    step.updatePayload(payload.copy(result = result))
    val resultJson = Gson().toJson(result)
    step.setResponse(Response.success(resultJson))
  }
}
