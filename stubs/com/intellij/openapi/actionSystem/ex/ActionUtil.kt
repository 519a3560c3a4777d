// Host stand-in: the IDE's ActionUtil, performing actions from code.
package com.intellij.openapi.actionSystem.ex

import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent

/** Performs actions from code. */
object ActionUtil {
  /** Updates [action] for [event] and performs it when enabled, then runs [onDone]. */
  @JvmStatic
  fun invokeAction(action: AnAction, event: AnActionEvent, onDone: Runnable?) {
    action.update(event)
    if (event.presentation.isEnabled) action.actionPerformed(event)
    onDone?.run()
  }
}
