/*
 * Agent tool with no arguments that restores the saved project plan from disk. Each call builds a
 * PlanTools from the project, the session id and the root session storage directory. It then calls
 * reloadPlan and converts the result into the tool response with toResponseV1.
 */
package com.android.studio.ml.npa.tools

import com.google.aiplugin.agents.Response
import com.google.aiplugin.agents.Tool
import com.google.aiplugin.agents.ToolHandler
import com.google.aiplugin.agents.tools.ToolContext
import com.google.aiplugin.agents.tools.ToolDescription
import kotlinx.serialization.Serializable

@ToolDescription(
  summary = "Reloads a previously persisted project plan from disk, overwriting the current in-memory plan.",
  examples = [],
)
class ReloadPlanToolV1 : Tool<ReloadPlanToolV1.Args> {

  override val name: String = "reload_plan"

  @Serializable class Args

  override fun getRunningDisplayText(args: Args): String = "Reloading plan from disk"

  override fun getCompletedDisplayText(args: Args): String = "Plan reloaded from disk."

  override fun createHandler(context: ToolContext, args: Args): ToolHandler {
    return object : ToolHandler {
      override suspend fun handle(): Response {
        // Gives PlanTools the root session storage as its directory, not the per-session storage.
        val tools = PlanTools(
          context.project,
          context.invocationContext.sessionId,
          context.rootSessionStorage.root
        )
        return tools.reloadPlan().toResponseV1()
      }
    }
  }
}
