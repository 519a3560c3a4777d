/*
 * Adds planning instructions, as one extra IDE context section, to a user query's prompt data when
 * guided plan mode is on and the query starts with `/plan `; otherwise the input is returned
 * unchanged.
 */
package com.google.studiobot.agentsdk.harness

import com.android.studio.ml.bot.StudioBotFlags
import com.google.studiobot.agentsdk.conversations.planning.Artifact
import com.google.studiobot.agentsdk.trajectory.UserQueryStep

/**
 * Injects planning guidance for an explicit `/plan` prefix.
 */
internal object SlashPlanUserQueryModifier : UserQueryModifier {
  override fun modify(
    step: UserQueryStep,
    promptData: UserQueryPromptData,
    options: TrajectoryConverterOptions,
  ): UserQueryPromptData {
    // Other plan modes ignore the prefix.
    if (options.planMode != StudioBotFlags.StudioBotPlanMode.GUIDED_MODE) return promptData
    // Leading whitespace is allowed, but a bare `/plan` with no trailing space does not match.
    if (!step.text.trimStart().startsWith("/plan ")) return promptData
    val artifactFile = Artifact.IMPLEMENTATION_PLAN.fileName
    val injectedContext = """
      The user explicitly invoked planning mode by prefixing their query with `/plan`.
      Create or update $artifactFile with the requested implementation plan.
      Do not begin execution yet - only investigate the codebase, consult the knowledge base or the web as needed and come up with a plan.
      After drafting the plan, call set_plan_state with state="REFINING".
      Then stop and wait for the user to review the plan.
    """.trimIndent()

    // Appends after any existing sections, leaving the original data unchanged.
    return promptData.copy(
      ideContextSections = promptData.ideContextSections + listOf(injectedContext)
    )
  }
}
