/*
 * Sends a CycleConversations request for the current trajectory tab or the tool window through the
 * project's TrajectoryRequestEventBus, and is offered only where isTrajectoryContext holds.
 */
package com.google.studiobot.container.trajectory

import com.google.studiobot.controller.TrajectoryRequestEvent
import com.google.studiobot.controller.TrajectoryRequestEventBus
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.project.DumbAwareAction

/** Action that allows users to cycle between conversations. */
class CycleConversationsAction : DumbAwareAction() {
  /**
   * update is called on a background thread.
   */
  override fun getActionUpdateThread() = ActionUpdateThread.BGT

  override fun update(e: AnActionEvent) {
    // Enable only in trajectory context.
    e.presentation.isEnabledAndVisible = isTrajectoryContext(e.dataContext)
  }

  override fun actionPerformed(e: AnActionEvent) {
    val project = e.project ?: return
    val virtualFile = e.getData(CommonDataKeys.VIRTUAL_FILE)
    // Editor tabs are addressed by their own controllerId; any other context, such as the tool
    // window, falls back to the fixed "TOOL_WINDOW" id.
    val controllerId =
      if (virtualFile is TrajectoryVirtualFile) virtualFile.controllerId else "TOOL_WINDOW"
    TrajectoryRequestEventBus.getInstance(project)
      .tryEmitRequest(TrajectoryRequestEvent.CycleConversations(controllerId))
  }
}
