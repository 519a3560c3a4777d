package com.google.studiobot.agentsdk.conversations

import com.google.studiobot.agentsdk.agentsmd.AgentsMdFileProvider
import com.google.studiobot.agentsdk.prompt.ProjectStructureContextProvider
import com.google.studiobot.agentsdk.prompt.PromptSectionType
import com.google.studiobot.agentsdk.prompt.UserPromptSectionProvider
import com.google.studiobot.agentsdk.skills.SkillRegistry
import com.google.studiobot.agentsdk.tools.ToolsProvider
import com.intellij.openapi.vfs.VirtualFile

/** What the agents of a project run with: their tools, skills, prompt parts and storage. */
interface AgentEnvironment {
  val toolsProviders: List<ToolsProvider>
  val skillRegistry: SkillRegistry
  val conversationStoragePathProvider: ConversationStoragePathProvider
  val projectStructureContextProviders: List<ProjectStructureContextProvider>
  val agentsMdFileProviders: List<AgentsMdFileProvider>
  val userPromptSectionProviders: List<UserPromptSectionProvider>
  val defaultPromptSections: Map<PromptSectionType, String>

  /** False in tests: internal errors are then thrown instead of shown. */
  val isProduction: Boolean

  /** The most a conversation's session storage may hold, in bytes. */
  val maxSessionStorageSizeLimitBytes: Long

  /** The file open in the editor, if any. */
  suspend fun getCurrentEditorFile(): VirtualFile?
}
