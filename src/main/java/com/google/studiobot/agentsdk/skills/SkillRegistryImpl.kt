package com.google.studiobot.agentsdk.skills

import com.google.studiobot.datamodel.config.ConfigScope
import com.google.studiobot.datamodel.skills.Skill
import com.google.studiobot.datamodel.skills.SkillSource
import com.intellij.openapi.project.Project

/**
 * Implementation of [SkillRegistry] that aggregates skills from multiple [SkillProvider]s.
 */
class SkillRegistryImpl(private val project: Project) : SkillRegistry {

  /**
   * Aggregates skills from all registered providers and applies scope-based overrides
   * (PROJECT_ROOT > USER_HOME > IDE) based on skill name.
   */
  override suspend fun getSkills(): List<Skill> {
    // Provider order in the extension list decides which skill wins a priority tie.
    val allSkills = SkillProvider.EP_NAME.extensionList.flatMap { it.getSkills(project) }

    // Names are compared exactly after the parser's trim, and groups keep first-seen order.
    return allSkills.groupBy { it.frontmatter.name }
      .map { (_, group) ->
        // Choose the skill from the highest priority scope.
        // maxBy picks the first element in case of a tie.
        group.maxBy { getPriority(it.source) }
      }
  }

  /**
   * A null source or unlisted scope gets 0, so it loses to every known scope.
   */
  private fun getPriority(source: SkillSource?): Int {
    return when (source?.scope) {
      ConfigScope.PROJECT_ROOT -> 3
      ConfigScope.USER_HOME -> 2
      ConfigScope.IDE -> 1
      // The default priority is 0
      else -> 0
    }
  }
}
