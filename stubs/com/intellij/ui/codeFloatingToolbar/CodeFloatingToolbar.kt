// Host stand-in: the IDE's CodeFloatingToolbar; the stand-in editor shows none, so only its switch.
package com.intellij.ui.codeFloatingToolbar

import com.intellij.openapi.editor.Editor

/** The toolbar shown over a selection. */
class CodeFloatingToolbar private constructor() {
  /** Hides the toolbar soon. */
  fun scheduleHide() {}

  companion object {
    @Volatile private var disabled = false

    /** True while toolbars are switched off. */
    @JvmStatic fun isTemporarilyDisabled(): Boolean = disabled

    /** Switches toolbars off, or on again. */
    @JvmStatic fun temporarilyDisable(disable: Boolean) {
      disabled = disable
    }

    /** The toolbar of [editor]; the stand-in editor has none. */
    @JvmStatic fun getToolbar(editor: Editor?): CodeFloatingToolbar? = null
  }
}
