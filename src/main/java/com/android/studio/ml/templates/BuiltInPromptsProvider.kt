package com.android.studio.ml.templates

import com.intellij.openapi.extensions.ExtensionPointName

/**
 * Offers a group of built-in prompts to the prompt library. A prompt's text may hold `$NAME`
 * macros, filled in when the prompt is used.
 */
interface BuiltInPromptsProvider {
  /** Identifies the group, e.g. "vcs". */
  val groupId: String
  val displayName: String
  val description: String

  /** Groups with higher priority are listed first. */
  val displayPriority: Int

  /** The prompts of the IDE scheme. */
  fun idePrompts(): List<PromptDefinition>

  /** The macros the prompts may use. */
  fun macros(): List<Macro>

  /** A built-in prompt: its id [name], its title and its text. */
  data class PromptDefinition(val name: String, val displayName: String, val promptText: String)

  /** A macro `$name` that prompts may use. */
  data class Macro(val name: String, val description: String)

  companion object {
    /** The registered providers. */
    val EP_NAME: ExtensionPointName<BuiltInPromptsProvider> =
      ExtensionPointName.create("com.android.studio.ml.builtInPromptsProvider")
  }
}
