package com.android.studio.ml.gradle.updatedeps

import com.android.tools.idea.studiobot.prompts.impl.PromptBuilderImpl
import com.google.aiplugin.agents.LlmAgent
import com.google.aiplugin.agents.Tool
import com.google.aiplugin.agents.prompts.PromptProvider

/**
 * The V1 upgrade agent: it writes the upgrades of [continuation] into the build files when it
 * first builds its prompt, then builds the project with [tools] and fixes what broke.
 */
class AutonomousUpgradeAgent(
  continuation: UpdateDependenciesProcessor.UpdateDependenciesContinuation,
  tools: Set<Tool<*>>,
) : LlmAgent(upgradePrompt(continuation), tools)

/** The prompt of the upgrade agent; the upgrades are written once, on first use. */
private fun upgradePrompt(
  continuation: UpdateDependenciesProcessor.UpdateDependenciesContinuation
): PromptProvider {
  val request by lazy {
    val upgrades = continuation.libraryManager.getIncludedLibraries()
    val applied = continuation.finish()
    (if (applied) "I have updated these dependencies:\n" else "Update these dependencies:\n") +
      upgrades.joinToString("\n") { "* ${it.artifact}: ${it.fromVersion} -> ${it.toVersion}" }
  }
  return PromptProvider { context ->
    PromptBuilderImpl(context.project)
      .apply {
        systemMessage { text(UPGRADE_INSTRUCTIONS, emptyList()) }
        userMessage { text(request, emptyList()) }
      }
      .build()
  }
}
