/*
 * Works on the newest change review session only. update shows the action while the change review
 * agent flag is on, and enables it when that session holds fix suggestions not marked COMPLETED.
 * actionPerformed gathers the same suggestions again at click time and runs FixSuggestionAgent on
 * them in the project's coroutine scope.
 */
package com.google.tools.aiplugin.editor.changereview.actions

import com.android.studio.ml.bot.StudioBotFlags
import com.google.tools.aiplugin.editor.changereview.agent.FixSuggestionAgent
import com.google.tools.aiplugin.editor.changereview.model.ChangeReviewData
import com.google.tools.aiplugin.editor.changereview.session.ChangeReviewSessionManager
import com.google.tools.aiplugin.editor.changereview.session.ChangeReviewState
import com.google.tools.aiplugin.editor.changereview.session.FixState
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import kotlinx.coroutines.launch

/** Applies the fix suggestions of the latest change review that are not applied yet. */
class ApplyChangeReviewFixesAction : AnAction() {
  /**
   * BGT lets update read the session manager and the flags off the UI thread.
   */
  override fun getActionUpdateThread() = ActionUpdateThread.BGT

  override fun update(e: AnActionEvent) {
    val state = e.project?.let { ChangeReviewSessionManager.getInstance(it).sessions.lastOrNull() }
    e.presentation.isVisible = StudioBotFlags.getInstance().isChangeReviewAgentEnabled
    // Visibility follows only the flag. The action is disabled with no project, no session, or
    // nothing pending.
    e.presentation.isEnabled = state != null && pendingSuggestions(state).isNotEmpty()
  }

  override fun actionPerformed(e: AnActionEvent) {
    val project = e.project ?: return
    // The last session in the list is used, and nothing happens when there is none.
    val state = ChangeReviewSessionManager.getInstance(project).sessions.lastOrNull() ?: return
    // launch returns at once, so the agent keeps running after this call returns.
    project.coroutineScope.launch {
      FixSuggestionAgent(project, state, pendingSuggestions(state)).runAgent()
    }
  }

  /**
   * Walks every theme, keeps only suggestion elements, and drops those whose fix state is
   * COMPLETED. A suggestion with no fix-state entry counts as pending. For example, S1 COMPLETED
   * and S2 absent gives [S2]. A session without review data yields an empty list.
   */
  private fun pendingSuggestions(state: ChangeReviewState) =
    state.changeReviewData?.themes.orEmpty()
      .flatMap { it.elements.filterIsInstance<ChangeReviewData.ThemeSnippetSuggestionElement>() }
      .filter { state.fixStates.value[it.id] != FixState.COMPLETED }
}
