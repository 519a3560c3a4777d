// Host stand-in: the IDE's ProcessHandler, a running java.lang.Process with listeners.
package com.intellij.execution.process

import com.intellij.openapi.util.Key
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.concurrent.thread

/** Runs [process] once [startNotify] is called: its output and exit go to the listeners. */
abstract class ProcessHandler {
  private val listeners = CopyOnWriteArrayList<ProcessListener>()
  private var reader: Thread? = null

  /** The process this handler watches. */
  abstract val process: Process

  val isProcessTerminated: Boolean
    get() = !process.isAlive

  fun addProcessListener(listener: ProcessListener) {
    listeners += listener
  }

  /**
   * Starts reading the output: each line goes to [ProcessListener.onTextAvailable]. Like the IDE,
   * the stand-in ends the process when it exits itself.
   */
  fun startNotify() {
    Runtime.getRuntime().addShutdownHook(Thread { process.destroy() })
    listeners.forEach { it.startNotified(ProcessEvent(this)) }
    reader = thread(isDaemon = true, name = "process output reader") {
      process.inputStream.bufferedReader().useLines { lines ->
        lines.forEach { line ->
          listeners.forEach { it.onTextAvailable(ProcessEvent(this, "$line\n"), STDOUT) }
        }
      }
      val exitCode = process.waitFor()
      listeners.forEach { it.processTerminated(ProcessEvent(this, exitCode = exitCode)) }
    }
  }

  /** Ends the process and returns once the listeners have heard of its end. */
  open fun destroyProcess() {
    process.destroy()
    reader?.takeIf { it != Thread.currentThread() }?.join()
  }

  /** Waits for the process to end; true once it has. */
  fun waitFor(): Boolean {
    process.waitFor()
    return true
  }

  private companion object {
    val STDOUT: Key<String> = Key.create("stdout")
  }
}
