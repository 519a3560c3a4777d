package com.google.studiobot.agentsdk.conversations

import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectUtil
import java.nio.file.Path

/** Where the conversations of a project are saved. */
interface ConversationStoragePathProvider {
  /** The folder that holds one sub-folder per conversation of [project]. */
  fun getStoragePath(project: Project): Path

  companion object {
    val EP_NAME: ExtensionPointName<ConversationStoragePathProvider> =
      ExtensionPointName.create("com.google.studiobot.agentsdk.conversationStoragePathProvider")
  }
}

/** Keeps conversations in the IDE's data folder of the project. */
class DefaultConversationStoragePathProvider : ConversationStoragePathProvider {
  override fun getStoragePath(project: Project): Path =
    ProjectUtil.getProjectDataPath(project).resolve("agent-conversations")
}

/** The conversation folder of [project] as [provider] gives it. */
fun getConversationStorage(project: Project, provider: ConversationStoragePathProvider): Path =
  provider.getStoragePath(project)
