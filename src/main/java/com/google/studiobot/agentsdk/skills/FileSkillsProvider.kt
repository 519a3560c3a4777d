/*
 * Finds SKILL.md files under each skill folder that has a path. It searches recursively in both
 * the user home and the project root, then parses each file into a Skill tagged with its folder
 * and scope.
 */
package com.google.studiobot.agentsdk.skills

import com.google.studiobot.agentsdk.config.ConfigLocator
import com.google.studiobot.agentsdk.config.ConfigProjectEnvironment
import com.google.studiobot.agentsdk.config.SearchRule
import com.google.studiobot.datamodel.config.ConfigScope
import com.google.studiobot.datamodel.skills.Skill
import com.google.studiobot.datamodel.skills.SkillFolder
import com.google.studiobot.datamodel.skills.SkillSource
import com.intellij.openapi.project.Project

/** Supplies the SKILL.md files found under the skill folders of the user's home and the project. */
class FileSkillsProvider : SkillProvider {
  /**
   * Folders without a path are dropped, so the lookup below compares only real paths.
   */
  private val folders = SkillFolder.entries.filter { it.path != null }

  override suspend fun getSkills(project: Project): List<Skill> {
    val rule =
      SearchRule(
        scopes = setOf(ConfigScope.USER_HOME, ConfigScope.PROJECT_ROOT),
        paths = folders.mapNotNull { it.path },
        filenames = listOf("SKILL.md"),
        recursive = true,
      )
    // Each located file is matched back to its folder by the subdirectory it was found under;
    // files that parse to null are skipped.
    return ConfigLocator(listOf(rule)).locateFiles(ConfigProjectEnvironment.compute(project))
      .mapNotNull { located ->
        val folder = folders.first { it.path == located.searchSubDir }
        SkillParser.parseAndLog(located.file, SkillSource(folder, located.scope))
      }
  }
}
