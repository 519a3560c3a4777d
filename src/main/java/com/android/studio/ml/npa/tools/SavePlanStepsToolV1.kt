/*
 * Exposes plan-step saving as an agent tool that receives a list of step strings. createHandler
 * captures the tool context and arguments, and the work runs only when the returned handler's
 * handle is called. handle builds a PlanTools from the project, session id and root session
 * storage, passes the steps to savePlanSteps, and converts the result into a Response.
 */
package com.android.studio.ml.npa.tools

import com.google.aiplugin.agents.Response
import com.google.aiplugin.agents.Tool
import com.google.aiplugin.agents.ToolHandler
import com.google.aiplugin.agents.tools.ToolArgument
import com.google.aiplugin.agents.tools.ToolContext
import com.google.aiplugin.agents.tools.ToolDescription
import com.google.aiplugin.agents.tools.ToolResult
import kotlinx.serialization.Serializable

/** Saves the steps for a project plan. Also returns next pending task from current plan. */
@ToolDescription(summary = "Saves the steps for a project plan. Also returns next pending task from current plan.")
@ToolResult(description = "The next pending task from current plan.")
class SavePlanStepsToolV1 : Tool<SavePlanStepsToolV1.Args> {

    /**
     * Each step arrives as a raw JSON string, and this class passes the strings on unparsed, so
     * the format rules in the description are not checked here.
     */
    @Serializable
    data class Args(
        @ToolArgument(
            description =
                """
          A list of strings, where each string is a JSON object representing a single plan step.
          Each JSON object must conform to the PlanStep structure:
          - id: (String) A unique identifier for the step.
          - description: (String) A detailed description of the task.
          - status: (String, optional) The current status of the task. Defaults to PENDING.
                    Possible values: PENDING, IN_PROGRESS, COMPLETED, BLOCKED.
          - detailedUpdates: (String, optional) Any detailed updates or notes for the task.
          - acceptanceCriteria: (List<String>, optional) A list of conditions that must be met for the step to be considered complete.

          Example of a single step string:
          '{"id":"1","description":"Set up the project repository","status":"PENDING","acceptanceCriteria":["Repo is created on GitHub","README.md is present"]}'
          """
        )
        val steps: List<String>
    )

    /**
     * The model invokes the tool by this identifier, so changing it breaks callers that use the
     * old name.
     */
    override val name: String = "save_plan_steps"

    override fun getRunningDisplayText(args: Args): String = "Saving the project plan steps"

    override fun getCompletedDisplayText(args: Args): String = "Project plan steps saved."

    /**
     * No PlanTools exists until handle runs.
     */
    override fun createHandler(context: ToolContext, args: Args): ToolHandler {

        return object : ToolHandler {
            override suspend fun handle(): Response {
                // A new PlanTools is built on each call, so this class keeps no plan state between
                // invocations.
                return PlanTools(
                    context.project,
                    context.invocationContext.sessionId,
                    context.rootSessionStorage.root
                )
                    .savePlanSteps(args.steps)
                    .let { response -> response.toResponseV1() }
            }

        }


    }
}
