// Host stand-in: the IDE's ThreadingAssertions, checks of the thread and lock a call runs under.
package com.intellij.util.concurrency

import com.intellij.openapi.application.ApplicationManager

/** Checks of the thread and lock a call runs under. */
object ThreadingAssertions {
  /** Fails when the caller holds no read access. */
  @JvmStatic
  fun assertReadAccess() {
    check(ApplicationManager.getApplication().isReadAccessAllowed) { "Read access is required" }
  }
}
