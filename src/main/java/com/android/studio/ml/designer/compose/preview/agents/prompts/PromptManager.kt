package com.android.studio.ml.designer.compose.preview.agents.prompts

import java.util.concurrent.ConcurrentHashMap

/**
 * Loads the preview agents' prompt files from the plug-in's resources
 * (`prompts/designer/<name>.md`) and keeps them once read.
 */
class PromptManager private constructor() {
  private val prompts = ConcurrentHashMap<String, String>()

  /** The text of the prompt [name], such as "migrate/plan_migration_rules". */
  fun getPrompt(name: String): String =
    prompts.getOrPut(name) {
      val path = "/prompts/designer/$name.md"
      val stream = PromptManager::class.java.getResourceAsStream(path)
      requireNotNull(stream) { "Prompt not found: $path" }.use { it.readBytes().decodeToString() }
    }

  companion object {
    private val instance = PromptManager()

    /** The shared prompt manager. */
    fun getInstance(): PromptManager = instance
  }
}
