// Host stand-in: the IDE's ProgressManager; cancellation is the thread's interruption.
package com.intellij.openapi.progress

/** Checks for cancellation of the current work. */
object ProgressManager {
  /** Throws [ProcessCanceledException] when the current thread was interrupted. */
  @JvmStatic
  fun checkCanceled() {
    if (Thread.currentThread().isInterrupted) throw ProcessCanceledException()
  }
}
