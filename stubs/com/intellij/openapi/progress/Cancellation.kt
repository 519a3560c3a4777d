// Host stand-in: the IDE's Cancellation, checks for a cancelled operation.
package com.intellij.openapi.progress

import java.util.concurrent.CancellationException

/** Checks whether the current operation was cancelled. */
object Cancellation {
  /** Throws when the current thread was told to stop. */
  @JvmStatic
  fun checkCancelled() {
    if (Thread.currentThread().isInterrupted) throw CancellationException()
  }
}
