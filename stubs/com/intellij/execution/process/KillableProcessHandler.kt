// Host stand-in: the IDE's KillableProcessHandler, a process handler started from a command line.
package com.intellij.execution.process

import com.intellij.execution.configurations.GeneralCommandLine
import com.intellij.util.io.BaseOutputReader

/** Starts [commandLine] and watches the process. */
open class KillableProcessHandler(commandLine: GeneralCommandLine) : ProcessHandler() {
  override val process: Process = commandLine.createProcess()

  /** How the output is read; kept for callers that tune it. */
  protected open fun readerOptions(): BaseOutputReader.Options = BaseOutputReader.Options()
}
