package com.google.studiobot.agentsdk.conversations

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.extensions.ExtensionPointName

/** Supplies slash commands; registered in plugin.xml. */
interface SlashCommandProvider {
  /** The commands; internal ones only when [internalMode]. */
  fun getCommands(internalMode: Boolean): List<AbstractSlashCommand>

  companion object {
    val EP_NAME: ExtensionPointName<SlashCommandProvider> =
      ExtensionPointName.create("com.google.studiobot.agentsdk.slashCommandProvider")

    /** The commands of every provider. */
    fun getAllCommands(): List<SlashCommand> {
      val internalMode = ApplicationManager.getApplication().isInternal
      return EP_NAME.extensionList.flatMap { it.getCommands(internalMode) }
    }

    /** The command [text] invokes, or null if it is not a known slash command. */
    fun findCommand(text: String): SlashCommand? {
      val name = text.trim().takeIf { it.startsWith("/") }?.drop(1)?.substringBefore(' ')
        ?: return null
      return getAllCommands().firstOrNull { it.name == name }
    }

    /** True if [text] is a slash command the IDE runs itself. */
    fun isLocallyHandledSlashCommand(text: String): Boolean = findCommand(text) != null
  }
}
