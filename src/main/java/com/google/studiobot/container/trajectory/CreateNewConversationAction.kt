/*
 * Turns the new-conversation command into a CreateNewConversation request on the project's
 * TrajectoryRequestEventBus. The request goes to the focused trajectory editor tab, or else to the
 * StudioBot tool window once it has been activated.
 */
package com.google.studiobot.container.trajectory

import com.google.studiobot.controller.TrajectoryRequestEvent
import com.google.studiobot.controller.TrajectoryRequestEventBus
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.project.DumbAwareAction
import com.intellij.openapi.wm.ToolWindowManager

/** Action to create a new conversation. */
internal class CreateNewConversationAction : DumbAwareAction() {
  override fun getActionUpdateThread() = ActionUpdateThread.BGT

  override fun update(e: AnActionEvent) {
    // Needs only an open project; the cycle and move actions also require a trajectory context.
    e.presentation.isEnabledAndVisible = e.project != null
  }

  override fun actionPerformed(e: AnActionEvent) {
    val project = e.project ?: return
    val virtualFile = e.getData(CommonDataKeys.VIRTUAL_FILE)
    // A focused trajectory tab targets its own controller through its controllerId.
    if (virtualFile is TrajectoryVirtualFile) {
      TrajectoryRequestEventBus.getInstance(project)
        .tryEmitRequest(TrajectoryRequestEvent.CreateNewConversation(virtualFile.controllerId))
    } else {
      val toolWindowManager = ToolWindowManager.getInstance(project)
      // The request is emitted inside the activate callback, so it is sent after activation; if no
      // StudioBot tool window exists, nothing is emitted.
      toolWindowManager.getToolWindow("StudioBot")?.activate {
        TrajectoryRequestEventBus.getInstance(project)
          .tryEmitRequest(
            TrajectoryRequestEvent.CreateNewConversation("TOOL_WINDOW")
          )
      }
    }
  }
}
