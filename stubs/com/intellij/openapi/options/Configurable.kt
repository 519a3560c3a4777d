// Host stand-in: the IDE's Configurable, one page of the settings dialog.
package com.intellij.openapi.options

import javax.swing.JComponent

/** A settings page: its component, and whether and how its edits are applied. */
interface Configurable {
  fun getDisplayName(): String

  fun createComponent(): JComponent?

  fun isModified(): Boolean

  fun apply()

  fun reset() {}

  fun disposeUIResources() {}

  /** Marks a page that scrolls by itself. */
  interface NoScroll

  /** Marks a page shown without the dialog's margin. */
  interface NoMargin
}
