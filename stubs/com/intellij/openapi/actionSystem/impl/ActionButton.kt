// Host stand-in: the IDE's ActionButton, of which the client property keys are used.
package com.intellij.openapi.actionSystem.impl

import com.intellij.openapi.util.Key

/** A toolbar button of an action. */
object ActionButton {
  /** A presentation's property holding a rich tooltip to show instead of the plain one. */
  @JvmField val CUSTOM_HELP_TOOLTIP: Key<Any> = Key.create("CUSTOM_HELP_TOOLTIP")
}
