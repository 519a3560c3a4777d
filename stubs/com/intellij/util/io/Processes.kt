// Host stand-in: the IDE's process helpers.
package com.intellij.util.io

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible

/** Suspends until the process ends and returns its exit code; cancelling stops the wait. */
suspend fun Process.awaitExit(): Int = runInterruptible(Dispatchers.IO) { waitFor() }
