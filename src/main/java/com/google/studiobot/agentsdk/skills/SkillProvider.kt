/*
 * Declares the extension point for sources of skills; each provider returns the skills it finds
 * for a project.
 */
package com.google.studiobot.agentsdk.skills

import com.google.studiobot.datamodel.skills.Skill
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.Project

/** Supplies skills to the [SkillRegistry]. */
interface SkillProvider {
  /**
   * Suspends, so a provider may read files while collecting.
   */
  suspend fun getSkills(project: Project): List<Skill>

  companion object {
    val EP_NAME: ExtensionPointName<SkillProvider> =
      ExtensionPointName.create("com.google.studiobot.agentsdk.skillProvider")
  }
}
