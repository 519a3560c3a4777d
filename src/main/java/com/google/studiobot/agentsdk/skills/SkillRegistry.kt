package com.google.studiobot.agentsdk.skills

import com.google.studiobot.datamodel.skills.Skill
import com.intellij.openapi.project.Project

/** The skills available to the agents of a project. */
interface SkillRegistry {
  /** The skills of every [SkillProvider], one per name. */
  suspend fun getSkills(): List<Skill>

  companion object {
    @JvmStatic
    fun getInstance(project: Project): SkillRegistry = project.getService(SkillRegistry::class.java)
  }
}
