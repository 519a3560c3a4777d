// Host stand-in: the IDE's coroutine helpers: Dispatchers.EDT on Swing, read and write actions.
package com.intellij.openapi.application

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.swing.Swing
import kotlinx.coroutines.withContext

/** The event dispatch thread: Swing's. */
@Suppress("UnusedReceiverParameter")
val Dispatchers.EDT: CoroutineDispatcher
  get() = Dispatchers.Swing

/** Runs [action] under the read lock. */
suspend fun <T> readAction(action: () -> T): T = ApplicationManager.getApplication().readLocked(action)

/** Runs [action] under the read lock; constraints are always met here. */
suspend fun <T> smartReadAction(@Suppress("UNUSED_PARAMETER") project: Any?, action: () -> T): T =
  readAction(action)

/** Runs [action] under the write lock on the EDT. */
suspend fun <T> writeAction(action: () -> T): T =
  withContext(Dispatchers.EDT) { ApplicationManager.getApplication().writeLocked(action) }

/** Runs [action] under the write lock on the EDT. */
suspend fun <T> edtWriteAction(action: () -> T): T = writeAction(action)

/** Runs [action] under the read lock, blocking. */
fun <T> runReadAction(action: () -> T): T = ApplicationManager.getApplication().readLocked(action)

/** Runs [action] under the read lock, blocking. */
fun <T> runReadActionBlocking(action: () -> T): T = runReadAction(action)

/** Runs [action] under the write lock. */
fun <T> runWriteAction(action: () -> T): T = ApplicationManager.getApplication().writeLocked(action)

/** Runs [action] on the EDT and waits for its value. */
fun <T> invokeAndWaitIfNeeded(action: () -> T): T {
  var result: Result<T>? = null
  ApplicationManager.getApplication().invokeAndWait { result = runCatching(action) }
  return result!!.getOrThrow()
}

/** Runs [runnable] on the EDT later. */
fun invokeLater(runnable: () -> Unit) = ApplicationManager.getApplication().invokeLater(runnable)

/** Runs [action] under the read lock; every [ReadConstraint] is met at once here. */
suspend fun <T> constrainedReadAction(vararg constraints: ReadConstraint, action: () -> T): T =
  readAction(action)
