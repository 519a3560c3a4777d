package com.android.studio.ml.templates

import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project

/** The prompt library of a project. */
@Service(Service.Level.PROJECT)
class PromptTemplatesManager {
  /** The built-in prompt [id] of the group [groupId], or null when no provider offers it. */
  fun builtInPrompt(groupId: String, id: String, scheme: PromptTemplateScheme): PromptTemplate? {
    val provider =
      BuiltInPromptsProvider.EP_NAME.extensionList.firstOrNull { it.groupId == groupId }
    val prompt = provider?.idePrompts()?.firstOrNull { it.name == id } ?: return null
    return PromptTemplate(groupId, id, prompt.displayName, prompt.promptText, scheme)
  }

  companion object {
    /** The manager of [project]. */
    fun getInstance(project: Project): PromptTemplatesManager = project.service()
  }
}
