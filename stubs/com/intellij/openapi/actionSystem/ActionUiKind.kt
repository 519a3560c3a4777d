// Host stand-in: the IDE's ActionUiKind, the kind of UI an action event comes from.
package com.intellij.openapi.actionSystem

/** The kind of UI an action event comes from. */
interface ActionUiKind {
  companion object {
    /** No UI: the action is performed from code. */
    @JvmField val NONE: ActionUiKind = object : ActionUiKind {}
  }
}
