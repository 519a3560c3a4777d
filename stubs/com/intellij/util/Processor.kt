// Host stand-in: the IDE's Processor, a callback that says whether to go on.
package com.intellij.util

/** Processes items one by one; returns false to stop. */
fun interface Processor<T> {
  /** Processes [t]; false stops the processing. */
  fun process(t: T): Boolean
}
