// Host stand-in: the IDE's AnAction, a user command with a presentation.
package com.intellij.openapi.actionSystem

import javax.swing.Icon

/** A command the user performs. */
abstract class AnAction(text: String? = null, description: String? = null, icon: Icon? = null) {
  /** The presentation new events start from. */
  val templatePresentation: Presentation =
    Presentation(text).also {
      it.description = description
      it.icon = icon
    }

  val templateText: String?
    get() = templatePresentation.text

  /** The keyboard shortcuts of this action; none in this host. */
  fun getShortcutSet(): ShortcutSet = ShortcutSet.EMPTY

  abstract fun actionPerformed(e: AnActionEvent)

  open fun update(e: AnActionEvent) {}

  open fun getActionUpdateThread(): ActionUpdateThread = ActionUpdateThread.BGT
}
