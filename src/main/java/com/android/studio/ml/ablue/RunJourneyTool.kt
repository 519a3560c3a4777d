/*
 * Reads a journey file relative to the project's base folder and hands its actions back as a
 * numbered list, telling the agent to run them on the device. The handler first sets the step's
 * payload so the call shows as reading the file. It then sets the step's response to that list, or
 * to an error naming the file.
 */
package com.android.studio.ml.ablue

import com.google.studiobot.agentsdk.tools.SimplePayload
import com.google.studiobot.agentsdk.tools.Tool
import com.google.studiobot.agentsdk.tools.ToolArgument
import com.google.studiobot.agentsdk.tools.ToolContext
import com.google.studiobot.agentsdk.tools.ToolDescription
import com.google.studiobot.agentsdk.tools.ToolHandler
import com.google.studiobot.agentsdk.tools.ToolResult
import com.google.studiobot.agentsdk.trajectory.MutableToolCallStep
import com.google.studiobot.agentsdk.trajectory.Trajectory
import com.google.studiobot.datamodel.icons.ToolIconEnum
import com.google.studiobot.datamodel.tools.Response
import java.nio.file.Files
import kotlinx.serialization.Serializable

/** Reads a journey file and hands its actions to the agent to perform on the device. */
@ToolDescription(
  summary =
    "Reads a journey file (an end-to-end test written as user actions) to run it on the device.",
  instructions =
    "Then perform the actions one by one with the device tools, checking the screen after each, " +
      "and report which actions passed and which failed.",
)
@ToolResult(description = "The numbered actions of the journey.")
class RunJourneyTool : Tool<RunJourneyArgs> {
  override val name: String = "run_journey"

  override fun createHandler(context: ToolContext, args: RunJourneyArgs): ToolHandler =
    object : ToolHandler {
      override suspend fun run(step: MutableToolCallStep, trajectory: Trajectory) {
        step.updatePayload(
          SimplePayload(
            args,
            ToolIconEnum.DEVICE,
            "Reading the journey ${args.journey_file}",
            "Read the journey ${args.journey_file}",
          )
        )
        val file = context.project.baseDir.resolve(args.journey_file)
        step.response =
          try {
            // Any exception from reading the file or from JourneyFile.actions falls to the catch
            // below, so the call ends with an error response instead of throwing.
            val actions = JourneyFile.actions(Files.readString(file))
            // withIndex counts from zero, hence i + 1. With actions A and B and launch_app true,
            // the text ends ", launching the app first:\n1. A\n2. B".
            Response.success(
              "Run the journey ${args.journey_file} on the running device" +
                (if (args.launch_app) ", launching the app first"
                else " in the app that runs now") +
                ":\n" +
                actions.withIndex().joinToString("\n") { (i, action) -> "${i + 1}. $action" }
            )
          } catch (e: Exception) {
            // A null exception message shows in this text as "null".
            Response.error("Could not read the journey ${args.journey_file}: ${e.message}")
          }
      }
    }
}

@Serializable
data class RunJourneyArgs(
  @ToolArgument("The journey file, relative to the project folder.") val journey_file: String,
  @ToolArgument("Whether to launch the app before the first action.")
  val launch_app: Boolean = true,
)
