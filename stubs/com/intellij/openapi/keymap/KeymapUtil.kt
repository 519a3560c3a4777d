// Host stand-in: the IDE's KeymapUtil, shortcuts as text.
package com.intellij.openapi.keymap

import com.intellij.openapi.actionSystem.ShortcutSet

/** Shortcut text helpers. */
object KeymapUtil {
  /** The first shortcut of [shortcutSet] as text, or "" when it has none. */
  @JvmStatic
  fun getFirstKeyboardShortcutText(shortcutSet: ShortcutSet): String =
    shortcutSet.shortcuts.firstOrNull()?.toString().orEmpty()

  /** The first keyboard shortcut plugin.xml gives the action [actionId], or "" when none. */
  @JvmStatic
  fun getFirstKeyboardShortcutText(actionId: String): String =
    com.intellij.host.PluginRegistry.shortcuts[actionId].orEmpty()
}
