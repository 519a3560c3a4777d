// Host stand-in: the IDE's IdeFocusManager, on Swing's focus.
package com.intellij.openapi.wm

import com.intellij.openapi.project.Project
import java.awt.Component

/** Moves the keyboard focus. */
class IdeFocusManager private constructor() {
  /** Focuses [component]; [forced] is the host's and makes no difference here. */
  fun requestFocus(component: Component, forced: Boolean) = component.requestFocusInWindow()

  companion object {
    private val instance = IdeFocusManager()

    @JvmStatic fun getInstance(project: Project?): IdeFocusManager = instance
  }
}
