package com.google.studiobot.container.trajectory

import com.android.studio.ml.bot.StudioBotFlags
import com.google.studiobot.ui.api.TrajectoryDataKeys
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.fileEditor.ex.FileEditorManagerEx
import com.intellij.openapi.fileEditor.impl.FileEditorOpenOptions
import com.intellij.openapi.project.DumbAware
import java.util.UUID
import javax.swing.SwingConstants

/** Action to open a new Trajectory Agent tab. */
internal class NewTrajectoryTabAction : AnAction(), DumbAware {
  override fun getActionUpdateThread() = ActionUpdateThread.BGT

  override fun update(e: AnActionEvent) {
    // Visibility depends only on the flag. actionPerformed still returns early when there is no
    // project.
    e.presentation.isEnabledAndVisible = StudioBotFlags.getInstance().isAgentEditorTabEnabled
  }

  override fun actionPerformed(e: AnActionEvent) {
    val project = e.project ?: return

    // Reuse the controllerId from the data context if present; otherwise create a new one.
    val dataContext = e.dataContext
    // This may be null, in which case the new file carries no initial conversation to load.
    val conversationId = dataContext.getData(TrajectoryDataKeys.OpenTab.CONVERSATION_ID_KEY)
    val controllerId =
      dataContext.getData(TrajectoryDataKeys.OpenTab.CONTROLLER_ID_KEY) ?: UUID.randomUUID().toString()

    val trajectoryFile = TrajectoryVirtualFile(controllerId, conversationId)

    val fileEditorManager = FileEditorManagerEx.getInstanceEx(project)
    val allWindows = fileEditorManager.windows
    val currentWindow = fileEditorManager.currentWindow

    // Prefer a window that already holds an agent tab, so chats stay grouped together.
    val windowWithChats =
      allWindows.firstOrNull { window -> window.fileList.any { it is TrajectoryVirtualFile } }
    // Next, prefer any window other than the current one, keeping the chat away from the editor in
    // focus. Fall back to the current window last.
    val targetWindow = windowWithChats ?: allWindows.firstOrNull { it != currentWindow } ?: currentWindow

    // This is null only when there are no editor windows and no current window.
    if (targetWindow == null) {
      // No existing windows; open normally.
      fileEditorManager.openFile(trajectoryFile, null, FileEditorOpenOptions().withRequestFocus(true))
    } else if (allWindows.size == 1 && windowWithChats == null && !targetWindow.fileList.isNullOrEmpty()) {
      // Only one window, without chat tabs, and it has files: split it.
      targetWindow.split(SwingConstants.VERTICAL, true, trajectoryFile, true)
    } else {
      // Otherwise open the tab in the target window.
      fileEditorManager.openFile(
        trajectoryFile,
        targetWindow,
        FileEditorOpenOptions().withRequestFocus(true),
      )
    }
  }
}
