/*
 * Builds the prompt section that tells the model which skills exist and how to use them. The three
 * overloads chain from project to registry to a plain skill list, so the registry's choice of one
 * skill per name is applied before formatting. Each skill becomes a small XML-like block with its
 * name, description and location. The blocks are placed inside fixed instructions that tell the
 * model to read a skill's file before following it.
 */
package com.google.studiobot.agentsdk.skills

import com.google.studiobot.datamodel.skills.Skill
import com.intellij.openapi.project.Project

/**
 * Generates the system prompt section containing Agent Skill instructions.
 */
object SkillsPrompt {

  /**
   * Generates the system prompt for available agent skills.
   */
  suspend fun getSystemMessagePrompt(project: Project): String? {
    return getSystemMessagePrompt(SkillRegistry.getInstance(project))
  }

  /**
   * Generates the system prompt for available agent skills.
   */
  suspend fun getSystemMessagePrompt(skillRegistry: SkillRegistry): String? =
    getSystemMessagePrompt(skillRegistry.getSkills())

  /**
   * Generates the system prompt for the given agent skills.
   */
  fun getSystemMessagePrompt(skills: List<Skill>): String? {
    // An empty list yields null rather than a prompt with an empty available_skills block.
    if (skills.isEmpty()) return null

    // The blocks are joined with single newlines, and each block itself spans several lines.
    val skillsList = skills.joinToString("\n") { skill ->
      formatSkill(skill)
    }

    // Interpolation runs before trimMargin. The first skill line follows a '|' and loses that
    // margin. Later skill lines have no '|' prefix, so trimMargin leaves them unchanged and they
    // keep the indentation from formatSkill.
    return """
        |You are equipped with a dynamic library of "Skills".
        |Your goal is to identify when a skill is needed, load its instructions, and execute them faithfully.
        |
        |<available_skills>
        |$skillsList
        |</available_skills>
        |
        |### Skill File Format
        |Each skill file at the provided `<path>` follows this structure:
        |1. **YAML Frontmatter** (at the top): Contains metadata like name and description.
        |2. **Body Content** (after the second `---`): The actual instructions you must follow.
        |
        |### Operational Protocol
        |
        |1. **IDENTIFICATION (Discovery)**
        |   - Analyze the user's request.
        |   - Check the `<description>` of all available skills.
        |   - If a skill appears relevant to the task, choose it.
        |   - *Constraint:* Do not guess the instructions. You currently only know the *description*, not the *how-to*.
        |
        |2. **ACTIVATION (Loading)**
        |   - Once a skill is identified, you MUST first read its definition file.
        |   - **Action:** Use the `read_file` tool to read the content at the `<path>` specified for that skill.
        |
        |3. **EXECUTION (Compliance)**
        |   - Focus on the **Body Content** (instructions) following the YAML frontmatter.
        |   - Execute the task strictly following those loaded instructions.
        |   - Do not rely on your general knowledge if the skill instructions differ.
        """.trimMargin()
  }

  private fun formatSkill(skill: Skill): String {
    // trimIndent removes the common leading whitespace, so the skill tag starts at column zero and
    // its child tags stay indented four spaces.
    return """
        <skill>
            <name>${skill.frontmatter.name}</name>
            <description>${skill.frontmatter.description}</description>
            <path>${skill.location}</path>
        </skill>
        """.trimIndent()
  }
}
