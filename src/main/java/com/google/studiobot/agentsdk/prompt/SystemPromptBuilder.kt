package com.google.studiobot.agentsdk.prompt

import com.google.studiobot.agentsdk.tools.ToolSet

/**
 * Builds an agent's system prompt: the [defaultSections], the sections found at run time (project,
 * skills, AGENTS.md files), then the changes of the user and of the agent, in that order.
 */
class SystemPromptBuilder(private val defaultSections: Map<PromptSectionType, String>) {

  /**
   * The prompt: each section that is left, in [PromptSectionType] order, separated by blank lines.
   * Tool instructions are dropped when the agent has no [toolSets]; a run-time section is there
   * only when its text is given ([projectStructureContext] and [projectSystemInstructions] make the
   * project section). [userPromptSectionProviderSection] is applied first, then each map of
   * [sectionOps] in turn.
   */
  fun buildPrompt(
    userPromptSectionProviderSection: List<PromptSectionOp> = emptyList(),
    sectionOps: List<Map<PromptSectionType, PromptSectionOp>> = emptyList(),
    projectStructureContext: String? = null,
    projectSystemInstructions: String? = null,
    skillsContext: String? = null,
    userInstructions: String? = null,
    toolSets: List<ToolSet> = emptyList(),
  ): String {
    val sections = mutableMapOf<PromptSectionType, String?>()
    sections.putAll(defaultSections)
    if (toolSets.isEmpty()) sections.remove(PromptSectionType.TOOL_INSTRUCTIONS)
    sections[PromptSectionType.PROJECT_STRUCTURE] =
      listOfNotNull(
          projectStructureContext?.let { "$PROJECT_HEADER\n$it" },
          projectSystemInstructions,
        )
        .joinToString("\n\n")
        .ifEmpty { null }
    sections[PromptSectionType.SKILLS] = skillsContext?.let { "$SKILLS_HEADER\n$it" }
    sections[PromptSectionType.USER_INSTRUCTIONS] =
      userInstructions?.let { "$USER_INSTRUCTIONS_HEADER\n$it" }

    for (op in userPromptSectionProviderSection + sectionOps.flatMap { it.values }) {
      sections[op.type] = op.apply(sections[op.type])
    }
    return PromptSectionType.entries
      .mapNotNull { type -> sections[type]?.takeIf { it.isNotBlank() } }
      .joinToString("\n\n")
  }

  private companion object {
    const val PROJECT_HEADER = "# Project structure"
    const val SKILLS_HEADER = "# Skills"
    const val USER_INSTRUCTIONS_HEADER =
      "# User instructions\nThe user keeps these instructions in AGENTS.md files; follow them. " +
        "A file closer to the file being worked on takes precedence."
  }
}
