/*
 * This editor action asks OutlinesModelService for the outlines of the current file. Back on the
 * EDT, it draws them as inlays only if they are up to date and in-editor display is on. In every
 * case it then posts a notification with the outline list or the error.
 */
package com.google.tools.intellij.aiplugin.outlines

import com.android.studio.ml.FileContext
import com.intellij.notification.Notification
import com.intellij.notification.NotificationType
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.application.EDT
import com.intellij.openapi.util.Disposer
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Writes the outlines of the file in the editor and shows them between its lines. */
class GenerateOutlinesAction : AnAction() {
  /**
   * update runs on a background thread and only reads the event's data.
   */
  override fun getActionUpdateThread() = ActionUpdateThread.BGT

  override fun update(e: AnActionEvent) {
    e.presentation.isEnabled =
      e.project != null && e.getData(CommonDataKeys.EDITOR)?.virtualFile != null
  }

  override fun actionPerformed(e: AnActionEvent) {
    val project = e.project ?: return
    val editor = e.getData(CommonDataKeys.EDITOR) ?: return
    val file = editor.virtualFile ?: return
    project.coroutineScope.launch {
      val data = OutlinesModelService.generateOutlines(project, FileContext(file))
      withContext(Dispatchers.EDT) {
        // Cancelled or failed results draw nothing. Each run registers a new renderer with the
        // project for disposal.
        if (data.status == OutlinesData.Status.UP_TO_DATE && data.inEditorOutlinesVisible) {
          OutlinesRenderer(editor).also { Disposer.register(project, it) }.showOutlines(data)
        }
        // An error message takes precedence over the list. Each outline reads like "12: Parses
        // input", and an empty list becomes "No outlines.".
        val text =
          data.errorMessage
            ?: data.outlines
              .joinToString("\n") { "${it.lineNumber}: ${it.comment}" }
              .ifEmpty { "No outlines." }
        val type =
          if (data.errorMessage != null) NotificationType.WARNING else NotificationType.INFORMATION
        Notification("Gemini", "Outlines of ${file.name}", text, type).notify(project)
      }
    }
  }
}
