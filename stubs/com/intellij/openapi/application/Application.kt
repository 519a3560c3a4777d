// Host stand-in: the IDE's Application, the app-level service container with Swing as its EDT.
package com.intellij.openapi.application

import com.intellij.openapi.components.ComponentManager
import com.intellij.openapi.components.Service
import com.intellij.openapi.util.Computable
import java.util.concurrent.Callable
import java.util.concurrent.Executors
import java.util.concurrent.Future
import javax.swing.SwingUtilities

/** The running application. Reads and writes take one lock; the EDT is Swing's. */
class Application : ComponentManager(Service.Level.APP) {
  private val pool = Executors.newCachedThreadPool { r -> Thread(r, "pooled").apply { isDaemon = true } }

  /** One lock for read and write actions, so writes never overlap reads. */
  internal val lock = java.util.concurrent.locks.ReentrantReadWriteLock()

  /** Whether the current thread holds read (or write) access. */
  val isReadAccessAllowed: Boolean
    get() = lock.readHoldCount > 0 || lock.isWriteLockedByCurrentThread

  val isUnitTestMode: Boolean = System.getProperty("idea.is.unit.test") == "true"
  val isInternal: Boolean = System.getProperty("idea.is.internal") == "true"
  val isHeadlessEnvironment: Boolean = java.awt.GraphicsEnvironment.isHeadless()

  val isDispatchThread: Boolean
    get() = SwingUtilities.isEventDispatchThread()

  fun invokeLater(runnable: Runnable) = SwingUtilities.invokeLater(runnable)

  fun invokeLater(runnable: Runnable, @Suppress("UNUSED_PARAMETER") state: ModalityState?) =
    SwingUtilities.invokeLater(runnable)

  fun invokeAndWait(runnable: Runnable) {
    if (isDispatchThread) runnable.run() else SwingUtilities.invokeAndWait(runnable)
  }

  fun invokeAndWait(runnable: Runnable, @Suppress("UNUSED_PARAMETER") state: ModalityState?) =
    invokeAndWait(runnable)

  fun executeOnPooledThread(runnable: Runnable): Future<*> = pool.submit(runnable)

  fun <T> executeOnPooledThread(callable: Callable<T>): Future<T> = pool.submit(callable)

  fun <T> runReadAction(computable: Computable<T>): T = readLocked { computable.compute() }

  fun runReadAction(runnable: Runnable) = readLocked { runnable.run() }

  fun <T> runWriteAction(computable: Computable<T>): T = writeLocked { computable.compute() }

  fun runWriteAction(runnable: Runnable) = writeLocked { runnable.run() }

  internal fun <T> readLocked(block: () -> T): T {
    val l = lock.readLock()
    l.lock()
    try {
      return block()
    } finally {
      l.unlock()
    }
  }

  internal fun <T> writeLocked(block: () -> T): T {
    if (lock.readHoldCount > 0) return block()
    val l = lock.writeLock()
    l.lock()
    try {
      return block()
    } finally {
      l.unlock()
    }
  }

  /**
   * Does nothing in this stub, unlike the IDE's Application, which reports an error when called
   * off the event dispatch thread.
   */
  fun assertIsDispatchThread() {}

  /**
   * Empty here, while the IDE's version reports an error when the calling thread holds no read
   * access.
   */
  fun assertReadAccessAllowed() {}
}
