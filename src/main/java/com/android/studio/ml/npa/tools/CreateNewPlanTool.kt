package com.android.studio.ml.npa.tools

import com.google.aiplugin.agents.AgentTool
import com.google.aiplugin.agents.AgentToolHandler
import com.google.aiplugin.agents.LlmAgent
import com.google.aiplugin.agents.tools.ToolArgument
import kotlinx.serialization.Serializable

/** The arguments of the create-plan tool. */
@Serializable
data class CreateNewPlanArgs(
  @ToolArgument(description = "What the user asked for, in their words")
  val projectDescription: String,
  @ToolArgument(description = "The project brief of the product design agent")
  val projectBrief: String,
  @ToolArgument(description = "How to change the existing plan; empty for a new plan")
  val feedback: String = "",
  @ToolArgument(description = "Paths or file: URIs of design images to plan from")
  val imageUriList: List<String> = emptyList(),
)

/** Offers the planner [agent] to the manager: a call makes or revises the saved plan. */
class CreateNewPlanTool(
  override val name: String,
  override val description: String,
  plannerAgent: LlmAgent,
) : AgentTool<CreateNewPlanArgs> {
  /** The planner agent. */
  val agent: LlmAgent = plannerAgent

  override fun createHandler(args: CreateNewPlanArgs): AgentToolHandler =
    CreateNewPlanToolHandler(args, this)
}
