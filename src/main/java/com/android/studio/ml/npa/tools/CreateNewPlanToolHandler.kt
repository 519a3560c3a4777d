/*
 * Builds a planning prompt from the project description and brief, attaches any image URIs, and
 * hands it to the tool's agent, whose content flow becomes the result. When the session already
 * has a plan, the prompt also gets the current plan as pretty-printed JSON, the feedback and a set
 * of revision rules, so the agent revises that plan instead of drafting a new one. The description
 * and brief are handed to PlanTools on every run, before the agent starts.
 */
package com.android.studio.ml.npa.tools

import com.android.tools.idea.studiobot.Content
import com.android.tools.idea.studiobot.prompts.Prompt
import com.google.aiplugin.agents.AgentToolHandler
import com.google.aiplugin.agents.InvocationContext
import com.google.aiplugin.agents.prompts.UriContentPrompt
import com.google.gson.GsonBuilder
import kotlinx.coroutines.flow.Flow

class CreateNewPlanToolHandler(
  private val args: CreateNewPlanArgs,
  private val tool: CreateNewPlanTool,
) : AgentToolHandler {
  override suspend fun run(invocationContext: InvocationContext): Flow<Content> {
    // This is a var because the existing-plan branch below wraps it in a longer prompt.
    // Interpolation happens before trimMargin, so a line of the description or brief that starts
    // with '|' after spaces also loses that prefix.
    var getPlanPrompt = """
|You are the **Planner agent** responsible for producing and saving a structured plan for the Android project.
|
|### 📋 Output Contract
|- Produce ** less than 5  high-level, non-overlapping steps** that together ship a runnable MVP.
|- Merge trivial or sequential micro-actions into one step.
|- If complexity demands, extend up to 8 steps, keeping total plan compact.
|- Plan steps must be a list. Each plan step must be a json string and match the following Kotlin model:
|
|@Serializable
|data class PlanStep(
|  val id: String,
|  val description: String,
|  var status: TaskStatus,
|  var detailedUpdates: String? = null,
|  val acceptanceCriteria: List<String> = emptyList()
|)
|
|### ⚙️ Rules
|- When you are ready, call `save_plan_steps` exactly once with a list of **valid JSON** strings (no prose, no markdown, no comments).
|- After saving, immediately pick the next task and return its output.
|- id format: "Task_<M>_<ShortDescription>" (sequential, starting at 1).
|- status: always "PENDING" for new steps.
|- Avoid generic IDE setup steps (project is already open in Android Studio).
|- For apps involving external API integration
|   - Include API_KEY integration as a critical acceptance criteria
|- Add low priority tasks like app icon generation, color change at the end.
|- Always include a final **Run and Verify** step, instruct critic_agent to verify application stability (no crashes), confirm alignment with user requirements, and report critical UI issues.
|- Respect negative instructions (e.g. “don’t write new tests”).
|- Keep `acceptanceCriteria` short, measurable strings (e.g., `"project builds successfully, api working, integration of feature x with UI"`).
|- Add acceptance criteria 'make sure all existing tests pass', 'build pass' and 'app does not crash' once app is fully built.
|- UI Fidelity Rule: For every UI creation, refinement and verification task, automatically append a requirement to the "Acceptance Criteria" stating: "The implemented UI must match the design provided in [Insert UI design image Path].". Do this when a design ui image is available.
|
|### 🧠 Guidance
|- Prioritize delivering a **minimum viable app** first. The user wants to see a working app quickly.
|- Use the optional “App Icon / Assets” step only at the end if relevant.
|- When possible, create steps so that user can see some progress. For example a working screen in a multi screen app.
|- Keep verification and testing within the final **Run and Verify** step and each step's acceptance criteria.
|
|### 🎯 Return to caller
|Confirm whether the plan was saved, a plan summary and include the full details of the next task.
|
|## PROJECT DESCRIPTION:
|${args.projectDescription.trim()}
|
|## PROJECT BRIEF:
|${args.projectBrief.trim()}
    """.trimMargin()

    // Get Current Plan
    val planTools =
      PlanTools(
        invocationContext.project,
        invocationContext.sessionId,
        invocationContext.rootSessionStorage.root,
      )
    // A plan exists, only modify, don't create.
    if (!planTools.isEmpty()) {
        // Pretty-printing keeps the plan JSON readable for the model.
        val gson = GsonBuilder().setPrettyPrinting().create()
        // The plan is serialized as PlanTools holds it, so the model sees the current statuses it
        // is told to preserve or drop.
        val currentPlanState = gson.toJson(planTools.currentPlan)
        // With blank feedback, the FEEDBACK section stays empty instead of holding stray
        // whitespace.
        val modifyInstruction = if(args.feedback.isNotBlank()) args.feedback.trim() else ""
        // The base prompt is embedded whole and the revision block is appended after it.
        // trimMargin runs again over the embedded prompt and the plan JSON, so any of their lines
        // that begins with '|' after spaces would lose that prefix.
        getPlanPrompt = """
|$getPlanPrompt
|
|Modify the existing plan based on the feedback:
|
|### CURRENT PLAN STATE
|${currentPlanState}
|
|### FEEDBACK
|${modifyInstruction}
|
|### REVISION GUIDELINES
|- Preserve all COMPLETED tasks exactly as-is.
|- Remove all BLOCKED, tasks.
|- Keep, Remove or Modify IN_PROGRESS and PENDING steps based on the feedback.
|- Steps after replanning must have either COMPLETED or PENDING status.
|- Continue step numbering from the highest existing ID.
|- You are allowed to add a maximum of two new steps.
""".trimMargin()
    }
    // The image URIs from the arguments go into the prompt together with the text, for example UI
    // design images that the UI fidelity rule refers to.
    val prompt = UriContentPrompt().buildPromptWithUri(invocationContext.project, getPlanPrompt, args.imageUriList)
    // The description and brief are saved on every call, whether the plan is being created or
    // modified, and before the agent runs.
    planTools.saveProjectDescription(args.projectDescription)
    planTools.saveProjectBrief(args.projectBrief)
    // The agent's flow is returned as is. Saving the steps happens inside the agent's run, through
    // the save_plan_steps call the prompt asks for.
    return tool.agent.run(invocationContext, prompt)
  }
}
