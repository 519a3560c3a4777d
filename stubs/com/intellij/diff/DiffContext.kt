// Host stand-in: the IDE's DiffContext, where a diff viewer is shown.
package com.intellij.diff

import com.intellij.openapi.project.Project

/** The place a diff viewer is shown in: its project and focus. */
abstract class DiffContext {
  abstract fun getProject(): Project?

  abstract fun isWindowFocused(): Boolean

  abstract fun isFocusedInWindow(): Boolean

  abstract fun requestFocusInWindow()
}
