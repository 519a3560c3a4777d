package com.google.studiobot.agentsdk.prompt

import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

/**
 * What a project tells the agent about itself: its [structureInfo] (modules, build system...) and
 * [systemInstructions] for working in it. Either may be null.
 */
data class ProjectStructureContext(val structureInfo: String?, val systemInstructions: String?)

/** Extension point: describes the project for the system prompt's project section. */
interface ProjectStructureContextProvider {
  /** The context of [project], or null if this provider knows nothing of it. */
  suspend fun getProjectStructureContext(project: Project): ProjectStructureContext?

  companion object {
    /** The registered providers. */
    val EP_NAME: ExtensionPointName<ProjectStructureContextProvider> =
      ExtensionPointName.create("com.google.studiobot.agentsdk.projectStructureContextProvider")
  }
}

/**
 * Extension point: the user's own changes to the system prompt (from settings or files), applied
 * before the agent's.
 */
interface UserPromptSectionProvider {
  /** The changes for [project], with [currentEditorFile] open in the editor. */
  suspend fun getUserPromptSections(
    project: Project,
    currentEditorFile: VirtualFile?,
  ): List<PromptSectionOp>

  companion object {
    /** The registered providers. */
    val EP_NAME: ExtensionPointName<UserPromptSectionProvider> =
      ExtensionPointName.create("com.google.studiobot.agentsdk.userPromptSectionProvider")
  }
}
