/*
 * Exposes a no-argument agent tool whose handler builds a PlanTools for the current project and
 * session on each run, then returns that object's next-task result as the tool's response.
 */
package com.android.studio.ml.npa.tools

import com.google.aiplugin.agents.Response
import com.google.aiplugin.agents.Tool
import com.google.aiplugin.agents.ToolHandler
import com.google.aiplugin.agents.tools.ToolContext
import com.google.aiplugin.agents.tools.ToolDescription
import com.google.aiplugin.agents.tools.ToolResult
import kotlinx.serialization.Serializable

/**
 * Fetches the next pending task from the plan.
 */
@ToolDescription(
    summary = "Fetch details of the next pending task from the current plan.",
    description = "Marks the task status as IN_PROGRESS and starts a timer for its duration",
    examples = []
)
@ToolResult(description = "Returns errors if plan or steps are empty, or if current task is not complete.")
class PickNextTaskToolV1 : Tool<PickNextTaskToolV1.Args> {

  /**
   * The class has no fields, so the tool takes no arguments and an empty JSON object deserializes
   * to it.
   */
  @Serializable
  class Args

  override val name: String = "pick_next_task"

  override fun getRunningDisplayText(args: Args): String = "Fetching the next task from the plan"

  override fun getCompletedDisplayText(args: Args): String = "Next task fetched from the plan."

  override fun createHandler(context: ToolContext, args: Args) =
    object : ToolHandler {
      override suspend fun handle(): Response {
        // A new PlanTools is built for every handle call, so the tool keeps no state of its own
        // between calls.
        val tools = PlanTools(
            context.project,
            context.invocationContext.sessionId,
            context.rootSessionStorage.root)

        // Whatever getNextTask returns is handed back only after toResponseV1 converts it.
        return tools.getNextTask().toResponseV1()
      }
    }
}
