/*
 * Loads the skills bundled with the plugin as classpath resources, choosing stable, preview and
 * internal subfolders by feature level. getSkills returns nothing unless both the skills v2 flag
 * and the pre-bundled skills setting are on. Otherwise, on the IO dispatcher, it resolves each
 * subfolder to a virtual file, collects every SKILL.md below it and parses each one into a
 * built-in, IDE-scoped skill.
 */
package com.android.studio.ml.bot.skills

import com.android.studio.ml.bot.StudioBotFlags
import com.android.tools.idea.flags.FeatureConfiguration
import com.android.tools.idea.flags.StudioFlags
import com.google.studiobot.agentsdk.skills.SkillParser
import com.google.studiobot.agentsdk.skills.SkillProvider
import com.google.studiobot.agentsdk.skills.SkillsSettings
import com.google.studiobot.datamodel.config.ConfigScope
import com.google.studiobot.datamodel.skills.Skill
import com.google.studiobot.datamodel.skills.SkillFolder
import com.google.studiobot.datamodel.skills.SkillSource
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VfsUtil
import com.intellij.openapi.vfs.VirtualFile
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.jetbrains.annotations.VisibleForTesting

class BundledSkillsProvider(
    private val skillsPath: String = SKILLS_FOLDER_IN_RESOURCES,
    private val currentFeatureConfiguration: FeatureConfiguration = StudioFlags.FLAG_LEVEL.get(),
) : SkillProvider {
    companion object {
        private const val SKILLS_FOLDER_IN_RESOURCES = "/skills"
        private const val STABLE_SKILLS_FOLDER = "stable"
        private const val PREVIEW_SKILLS_FOLDER = "preview"
        private const val INTERNAL_SKILLS_FOLDER = "internal"
    }

    override suspend fun getSkills(project: Project): List<Skill> {
        val areBundledSkillsEnabled =
          StudioBotFlags.getInstance().isSkillsV2Enabled && SkillsSettings.getInstance().enablePreBundledSkills.value
        if (!areBundledSkillsEnabled) return emptyList()

        return withContext(Dispatchers.IO) {
      // A subfolder missing from the resources, or not found by the VFS, is skipped by mapNotNull
      // rather than failing.
      val skillsFoldersToInclude = getSkillFoldersForConfig(currentFeatureConfiguration)

      // 1. Gather all skill files
      val filesToParse: List<VirtualFile> = skillsFoldersToInclude.mapNotNull { subFolderName ->
        BundledSkillsProvider::class.java.getResource("$skillsPath/$subFolderName")?.let { resourceUrl ->
          VfsUtil.findFileByURL(resourceUrl)
        }
      }.flatMap { rootVirtualFile ->
        VfsUtil.collectChildrenRecursively(rootVirtualFile).filter { !it.isDirectory && it.name == "SKILL.md" }
      }

      // 2. Parse and map each file to a Skill
      val source = SkillSource(SkillFolder.BUILT_IN, ConfigScope.IDE)
      // Files the parser returns null for are dropped, so one bad SKILL.md does not drop the
      // others.
      filesToParse.mapNotNull { SkillParser.parseAndLog(it, source) }
        }
    }

    /**
     * Stable is always included; preview and internal are added when config is at or below those
     * levels in FeatureConfiguration's ordering, so config equal to INTERNAL always includes the
     * internal folder.
     */
    @VisibleForTesting
    fun getSkillFoldersForConfig(config: FeatureConfiguration): List<String> {
        return listOfNotNull(
            STABLE_SKILLS_FOLDER,
            PREVIEW_SKILLS_FOLDER.takeIf { config <= FeatureConfiguration.PREVIEW },
            INTERNAL_SKILLS_FOLDER.takeIf { config <= FeatureConfiguration.INTERNAL },
        )
    }
}
