// Host stand-in: the IDE's ShortcutSet, the keyboard shortcuts of an action.
package com.intellij.openapi.actionSystem

import javax.swing.KeyStroke

/** The keyboard shortcuts of an action. */
class ShortcutSet(val shortcuts: List<KeyStroke>) {
  companion object {
    /** No shortcuts. */
    val EMPTY = ShortcutSet(emptyList())
  }
}
