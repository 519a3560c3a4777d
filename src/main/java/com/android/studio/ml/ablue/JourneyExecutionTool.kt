/*
 * Defines the agent tool that the journey agent calls after each action, along with its serialized
 * arguments. The tool keeps no state. Its display texts and its handler's reply are built only
 * from action_number and passed, and explanation is not read here.
 */
package com.android.studio.ml.ablue

import com.google.aiplugin.agents.Response
import com.google.aiplugin.agents.Tool
import com.google.aiplugin.agents.ToolHandler
import com.google.aiplugin.agents.tools.ToolArgument
import com.google.aiplugin.agents.tools.ToolContext
import com.google.aiplugin.agents.tools.ToolDescription
import com.google.aiplugin.agents.tools.ToolResult
import kotlinx.serialization.Serializable

/** Lets the journey agent report the result of each action of the journey. */
@ToolDescription(
  summary = "Reports whether one action of the journey passed, after checking the screen.",
  instructions = "Call it once per action, in order.",
)
@ToolResult(description = "That the result was recorded.")
class JourneyExecutionTool : Tool<JourneyActionResultArgs> {
  override val name: String = "report_journey_action"

  /**
   * For example, action_number 3 with passed false shows "Action 3: failed".
   */
  override fun getRunningDisplayText(args: JourneyActionResultArgs): String =
    "Action ${args.action_number}: ${if (args.passed) "passed" else "failed"}"

  /**
   * Same text as while running.
   */
  override fun getCompletedDisplayText(args: JourneyActionResultArgs): String =
    getRunningDisplayText(args)

  override fun createHandler(context: ToolContext, args: JourneyActionResultArgs): ToolHandler =
    object : ToolHandler {
      // Always answers success, whether the action passed or failed, for example "Recorded: action
      // 3 failed."
      override suspend fun handle(): Response =
        Response.success(
          "Recorded: action ${args.action_number} ${if (args.passed) "passed" else "failed"}."
        )
    }
}

/**
 * The property names are the argument names the model sends. explanation is empty when omitted.
 */
@Serializable
data class JourneyActionResultArgs(
  @ToolArgument("The number of the action, from 1.") val action_number: Int,
  @ToolArgument("Whether the action had the expected effect.") val passed: Boolean,
  @ToolArgument("What was seen on the screen.") val explanation: String = "",
)
