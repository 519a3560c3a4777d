// Host stand-in: the IDE's ExecutionListener, told when run configurations start and end.
package com.intellij.execution

import com.intellij.execution.process.ProcessHandler
import com.intellij.execution.runners.ExecutionEnvironment

/** Hears of processes started from run configurations. */
interface ExecutionListener {
  fun processStarted(executorId: String, env: ExecutionEnvironment, handler: ProcessHandler) {}

  fun processTerminated(
    executorId: String,
    env: ExecutionEnvironment,
    handler: ProcessHandler,
    exitCode: Int,
  ) {}
}
