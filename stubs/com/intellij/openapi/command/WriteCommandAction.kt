// Host stand-in: the IDE's WriteCommandAction, an undoable change under the write lock.
package com.intellij.openapi.command

import com.intellij.openapi.application.runWriteAction
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Computable

/** Runs changes as a named command under the write lock. */
object WriteCommandAction {
  /** Runs [runnable] as the command [commandName] of [project]. */
  @JvmStatic
  fun runWriteCommandAction(
    project: Project?,
    commandName: String?,
    groupId: String?,
    runnable: Runnable,
  ) = runWriteAction { runnable.run() }

  /** Runs [action] as a command of [project] and returns its result. */
  @JvmStatic
  fun <T> runWriteCommandAction(project: Project?, action: () -> T): T = runWriteAction(action)

  /** Runs [computable] as a command of [project] and returns its result. */
  @JvmStatic
  fun <T> runWriteCommandAction(project: Project?, computable: Computable<T>): T =
    runWriteAction { computable.compute() }
}
