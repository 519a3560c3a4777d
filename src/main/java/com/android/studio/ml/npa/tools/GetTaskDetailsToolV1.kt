/*
 * Looks up one task of the current plan by its ID and returns its details as an agent response.
 * The task ID in Args is shown in the display texts, and each handler builds a PlanTools from the
 * context's project, session ID and root session storage before delegating the lookup.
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

@ToolDescription(summary = "Fetch details of a specific task from the current plan.", examples = [])
@ToolResult(description = "The details of the task")
class GetTaskDetailsToolV1 : Tool<GetTaskDetailsToolV1.Args> {

  override val name = "get_task_details"

  @Serializable
  data class Args(
    @ToolArgument(description = "The ID of the task to retrieve.") val task_id: String
  )

  override fun getRunningDisplayText(args: Args): String {
    return "Fetching task details for task ${args.task_id}"
  }

  override fun getCompletedDisplayText(args: Args): String {
    return "Task details fetched for task ${args.task_id}."
  }

  override fun createHandler(context: ToolContext, args: Args): ToolHandler {
    return object : ToolHandler {
      override suspend fun handle(): Response {
        // PlanTools is built inside handle, so it reads the context only when the tool actually
        // runs.
        val planTools = PlanTools(
          context.project,
          context.invocationContext.sessionId,
          context.rootSessionStorage.root,
        )
        return planTools.getTaskDetails(args.task_id).toResponseV1()
      }
    }
  }
}
