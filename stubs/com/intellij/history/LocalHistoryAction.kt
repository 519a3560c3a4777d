// Host stand-in: the IDE's LocalHistoryAction, a labelled group of changes being made.
package com.intellij.history

/** A group of changes being made; [finish] ends it. */
fun interface LocalHistoryAction {
  /** Ends the group. */
  fun finish()
}
