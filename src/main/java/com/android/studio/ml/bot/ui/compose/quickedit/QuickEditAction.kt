/*
 * An editor action that opens an inline quick-edit at the end of the selection. If no models are
 * listed, it logs an onboarding event and activates the StudioBot tool window instead. Each editor
 * keeps one QuickEditInlayManager in its user data, and later invocations reuse it. The action is
 * visible only with the feature flag, a project, an editor and group visibility. Being enabled
 * also requires the AI-exclude check.
 */
package com.android.studio.ml.bot.ui.compose.quickedit

import com.android.studio.ml.MetricsReporter
import com.android.studio.ml.SmlBundle
import com.android.studio.ml.bot.StudioBotFlags
import com.android.tools.idea.studiobot.action.GeminiEditorActionGroup
import com.google.studiobot.agentsdk.models.ModelApiProvider
import com.google.studiobot.controller.ModelSetManager
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.project.DumbAwareAction
import com.intellij.openapi.project.Project
import com.intellij.openapi.wm.ToolWindow
import com.intellij.openapi.wm.ToolWindowManager
import kotlin.math.max

class QuickEditAction :
  DumbAwareAction(SmlBundle.messagePointer("sml.studiobot.quickedit.dialog.title")) {

  override fun getActionUpdateThread(): ActionUpdateThread {
    // update runs on a background thread, so its checks must not need the EDT.
    return ActionUpdateThread.BGT
  }

  override fun actionPerformed(e: AnActionEvent) {
    val project = e.project ?: return
    val toolWindow = findToolWindow(project)
    // Models are checked before the editor is read, so onboarding can happen even without an
    // editor.
    if (!checkIfModelsAvailable()) {
      MetricsReporter.getInstance().logQuickEditOnboardingEvent()
      // If the tool window is missing, the call is skipped and the action just returns.
      toolWindow?.activate {}
      return
    }

    val editor = e.getData(CommonDataKeys.EDITOR) ?: return
    val selectionStart = editor.selectionModel.selectionStart
    val selectionEnd = editor.selectionModel.selectionEnd
    // The larger offset is the selection end; a selection from 10 to 25 places the edit at 25.
    // With no selection, both values are the caret offset.
    val offset = max(selectionStart, selectionEnd)

    // The manager is created on first use with that call's tool window and is cached on the
    // editor; later calls reuse it as it is.
    val manager =
      editor.getUserData(QUICK_EDIT_MANAGER_KEY)
        ?: QuickEditInlayManager(project, editor, toolWindow, ModelSetManager.Companion::getInstance).also {
          editor.putUserData(QUICK_EDIT_MANAGER_KEY, it)
        }
    manager.show(offset)
  }

  override fun update(e: AnActionEvent) {
    e.presentation.isVisible = isVisible(e)
    e.presentation.isEnabled = isEnabled(e)
  }

  private fun isEnabled(e: AnActionEvent): Boolean {
    // Visibility is checked again, so a hidden action is never enabled.
    if (!isVisible(e)) {
      return false
    }
    return GeminiEditorActionGroup.isActionAllowedByAiExclude(e)
  }

  private fun findToolWindow(project: Project): ToolWindow? {
    return ToolWindowManager.getInstance(project)
      .getToolWindow("StudioBot")
  }

  private fun isVisible(e: AnActionEvent): Boolean {
    // The flag is checked first, so no other check runs while quick edit is turned off.
    if (!StudioBotFlags.getInstance().isQuickEditEnabled) return false

    if (e.project == null) return false
    if (e.getData(CommonDataKeys.EDITOR) == null) return false

    return GeminiEditorActionGroup.isEditorActionGroupVisible(e)
  }

  private fun checkIfModelsAvailable(): Boolean = ModelApiProvider.getModels().isNotEmpty()
}
