/*
 * Defines an agent tool named update_task that takes a task id, a TaskStatus and free-text notes.
 * On each call its handler builds a PlanTools from the project, session id and root session
 * storage, passes the arguments to updateTask, and turns the result into a response with
 * toResponseV1.
 */
package com.android.studio.ml.npa.tools

import com.android.studio.ml.npa.plan.TaskStatus
import com.google.aiplugin.agents.Tool
import com.google.aiplugin.agents.ToolHandler
import com.google.aiplugin.agents.tools.ToolArgument
import com.google.aiplugin.agents.tools.ToolContext
import com.google.aiplugin.agents.tools.ToolDescription
import kotlinx.serialization.Serializable

@ToolDescription(
  summary = "Updates the task with details and status.",
  description = "Also returns next task to execute from current plan.\nIf the task is completed or blocked, its execution duration is calculated and saved.",
  examples = [],
)
class UpdateTaskToolV1 : Tool<UpdateTaskToolV1.Args> {

  override val name: String = "update_task"

  override fun getRunningDisplayText(args: Args): String = "Updating task ${args.task_id}"

  override fun getCompletedDisplayText(args: Args): String = "Task ${args.task_id} updated."

  override fun createHandler(context: ToolContext, args: Args): ToolHandler = object : ToolHandler {
    // A fresh PlanTools is built on every handle call, so this tool keeps no plan state between
    // calls.
    override suspend fun handle() = PlanTools(
        context.project,
        context.invocationContext.sessionId,
        context.rootSessionStorage.root,
    )
      .updateTask(args.task_id, args.status, args.detailed_updates)
      .toResponseV1()
  }

  @Serializable
  data class Args(
    @ToolArgument(description = "The ID of the task to update.") val task_id: String,
    @ToolArgument(description = "The new status of the task.") val status: TaskStatus,
    @ToolArgument(description = "Any detailed updates or notes for the task.") val detailed_updates: String,
  )
}
