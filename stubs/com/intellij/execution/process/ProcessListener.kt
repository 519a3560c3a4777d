// Host stand-in: the IDE's ProcessListener, told of a process's output and end.
package com.intellij.execution.process

import com.intellij.openapi.util.Key

/** Listens to a [ProcessHandler]. */
interface ProcessListener {
  fun startNotified(event: ProcessEvent) {}

  fun onTextAvailable(event: ProcessEvent, outputType: Key<*>) {}

  fun processTerminated(event: ProcessEvent) {}
}
