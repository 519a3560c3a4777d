/*
 * Base for the next and previous conversation actions: subclasses fix delta, and each invocation
 * picks a controller id from the context and emits one move request on the project's
 * TrajectoryRequestEventBus.
 */
package com.google.studiobot.container.trajectory

import com.google.studiobot.controller.TrajectoryRequestEvent
import com.google.studiobot.controller.TrajectoryRequestEventBus
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.project.DumbAwareAction

/** Base action for moving between conversations. */
internal abstract class MoveConversationAction(private val delta: Int) : DumbAwareAction() {
  override fun getActionUpdateThread() = ActionUpdateThread.BGT

  override fun update(e: AnActionEvent) {
    // Enable only in trajectory context.
    e.presentation.isEnabledAndVisible = isTrajectoryContext(e.dataContext)
  }

  override fun actionPerformed(e: AnActionEvent) {
    val project = e.project ?: return
    val virtualFile = e.getData(CommonDataKeys.VIRTUAL_FILE)
    // A non-trajectory file, or no file at all, falls back to the tool window's "TOOL_WINDOW"
    // controller id.
    val controllerId =
      if (virtualFile is TrajectoryVirtualFile) virtualFile.controllerId else "TOOL_WINDOW"

    // Only the sign of delta matters: 1 (or any positive value) moves to the next conversation,
    // while 0 or -1 moves to the previous one.
    val event =
      if (delta > 0) {
        TrajectoryRequestEvent.MoveToNextConversation(controllerId)
      } else {
        TrajectoryRequestEvent.MoveToPreviousConversation(controllerId)
      }
    TrajectoryRequestEventBus.getInstance(project).tryEmitRequest(event)
  }
}
