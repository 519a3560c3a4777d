// Host stand-in: the IDE's ProcessEvent, text or termination of a process told to listeners.
package com.intellij.execution.process

/** What a [ProcessHandler] tells its listeners: a piece of output, or the exit code. */
class ProcessEvent(val processHandler: ProcessHandler, val text: String = "", val exitCode: Int = 0)
