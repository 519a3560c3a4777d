/*
 * Assembles the agent's runtime environment: the tools, skills, conversation storage path,
 * project-structure context, AGENTS.md files and prompt sections an agent draws on.
 * getProductionEnvironment gathers these once from IDE extension points and the project's
 * SkillRegistry. Other callers can build the class directly with their own lists and an optional
 * editor-file lambda.
 */
package com.google.studiobot.agentsdk.conversations

import com.google.studiobot.agentsdk.agentsmd.AgentsMdFileProvider
import com.google.studiobot.agentsdk.prompt.ProjectStructureContextProvider
import com.google.studiobot.agentsdk.prompt.PromptSectionType
import com.google.studiobot.agentsdk.prompt.UserPromptSectionProvider
import com.google.studiobot.agentsdk.prompt.defaultPromptSections
import com.google.studiobot.agentsdk.skills.SkillRegistry
import com.google.studiobot.agentsdk.tools.ToolsProvider
import com.intellij.openapi.application.readAction
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

/**
 * Because this is a data class, equality and copy cover every constructor field, including project
 * and the lambda, which compares by reference.
 */
internal data class AgentEnvironmentImpl(
  private val project: Project,
  override val toolsProviders: List<ToolsProvider>,
  override val skillRegistry: SkillRegistry,
  override val conversationStoragePathProvider: ConversationStoragePathProvider,
  override val projectStructureContextProviders: List<ProjectStructureContextProvider>,
  override val agentsMdFileProviders: List<AgentsMdFileProvider>,
  override val userPromptSectionProviders: List<UserPromptSectionProvider>,
  override val defaultPromptSections: Map<PromptSectionType, String>,
  override val isProduction: Boolean = false,
  override val maxSessionStorageSizeLimitBytes: Long =
    1L * 1024 * 1024 * 1024, // 1GB default limit
  private val currentEditorFileProvider: (suspend () -> VirtualFile?)? = null,
) : AgentEnvironment {
  override suspend fun getCurrentEditorFile(): VirtualFile? {
    // A supplied provider's result is used as is, even when it is null.
    if (currentEditorFileProvider != null) {
      return currentEditorFileProvider.invoke()
    }
    // Editor state is read inside readAction as the IntelliJ platform requires; with no selected
    // editor the result is null.
    return readAction { FileEditorManager.getInstance(project).selectedEditor?.getFile() }
  }

  companion object {
    /** Registers and configures all providers for use in production (real) IDE runtime. */
    fun getProductionEnvironment(project: Project): AgentEnvironment {
      val toolsProviders = ToolsProvider.EP_NAME.extensionList
      val skillRegistry = SkillRegistry.getInstance(project)
      // Only the first registered storage provider is used; when none is registered, error throws
      // IllegalStateException, so production setup fails at once.
      val storagePathProvider =
        ConversationStoragePathProvider.EP_NAME.extensionList.firstOrNull()
          ?: error("No ConversationStoragePathProvider registered in AgentEnvironment")

      val projectStructureContextProviders = ProjectStructureContextProvider.EP_NAME.extensionList
      val agentsMdFileProviders = AgentsMdFileProvider.EP_NAME.extensionList
      val userPromptSectionProviders = UserPromptSectionProvider.EP_NAME.extensionList
      val defaultPromptSections = defaultPromptSections()

      // Production leaves the 1GB limit and a null currentEditorFileProvider, so
      // getCurrentEditorFile always asks FileEditorManager.
      return AgentEnvironmentImpl(
        project = project,
        toolsProviders = toolsProviders,
        skillRegistry = skillRegistry,
        conversationStoragePathProvider = storagePathProvider,
        projectStructureContextProviders = projectStructureContextProviders,
        agentsMdFileProviders = agentsMdFileProviders,
        userPromptSectionProviders = userPromptSectionProviders,
        defaultPromptSections = defaultPromptSections,
        isProduction = true,
      )
    }
  }
}
