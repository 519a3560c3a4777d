/*
 * Action that starts a change review of what the commit UI currently includes. update hides it
 * unless the agent flag is on, then enables it only with a project, a commit UI, something
 * included, and no session already being created. actionPerformed gives each run a new random
 * session id and leaves the session contents to createPendingChangesSession.
 */
package com.google.tools.aiplugin.editor.changereview.actions

import com.android.studio.ml.bot.StudioBotFlags
import com.google.tools.aiplugin.editor.changereview.session.ChangeReviewSessionManager
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.vcs.VcsDataKeys
import com.intellij.vcs.commit.CommitWorkflowUi
import java.util.UUID

class RunChangeReviewForPendingChangesAction : AnAction() {

  /**
   * update reads the commit UI and session manager state, which this runs off the UI thread.
   */
  override fun getActionUpdateThread() = ActionUpdateThread.BGT

  override fun update(e: AnActionEvent) {
    super.update(e)
    if (!StudioBotFlags.getInstance().isChangeReviewAgentEnabled) {
      e.presentation.setEnabledAndVisible(false)
      return
    }
    // From here the action stays visible and only enablement varies, so it shows greyed out rather
    // than hidden when nothing can be reviewed.
    e.presentation.isVisible = true

    val project = e.project
    if (project == null) {
      e.presentation.isEnabled = false
      return
    }
    val commitWorkflowUi = e.getData(VcsDataKeys.COMMIT_WORKFLOW_UI)
    val changeReviewManager = ChangeReviewSessionManager.getInstance(project)
    // For example, with two included changes but a session still being created, the action is
    // disabled until creation ends.
    e.presentation.isEnabled = commitWorkflowUi != null && !changeReviewManager.isCreatingSession && (
        commitWorkflowUi.includedChanges.isNotEmpty() || commitWorkflowUi.includedUnversionedFiles.isNotEmpty()
    )
  }

  override fun actionPerformed(e: AnActionEvent) {
    val project = e.project ?: return
    val commitWorkflowUi = e.getData(VcsDataKeys.COMMIT_WORKFLOW_UI) ?: return
    val sessionId = UUID.randomUUID().toString()
    ChangeReviewSessionManager.getInstance(project).createSession(
      action = { createPendingChangesSession(project, commitWorkflowUi, sessionId) }
    )
  }
}
