// Host stand-in: the IDE's GeminiEditorActionGroup, the editor's group of assistant actions.
package com.android.tools.idea.studiobot.action

import com.android.tools.idea.studiobot.StudioBot
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys

/** The assistant's actions in the editor's context menu. */
class GeminiEditorActionGroup private constructor() {
  companion object {
    /** True when the assistant is available in the event's project. */
    @JvmStatic
    fun isEditorActionGroupVisible(e: AnActionEvent): Boolean =
      e.project != null && StudioBot.getInstance().isAvailable()

    /** True unless the event's file is excluded from the assistant. */
    @JvmStatic
    fun isActionAllowedByAiExclude(e: AnActionEvent): Boolean {
      val project = e.project ?: return false
      val file = e.getData(CommonDataKeys.VIRTUAL_FILE) ?: return true
      return !StudioBot.getInstance().aiExcludeService(project).isFileExcluded(file)
    }
  }
}
