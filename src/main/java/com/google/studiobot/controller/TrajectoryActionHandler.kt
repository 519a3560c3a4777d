/*
 * Opens an agent editor tab by running the action registered under a fixed id with a data context
 * built on the spot that answers only the project, conversation id and controller id keys; if that
 * action isn't registered, nothing happens.
 */
package com.google.studiobot.controller

import com.google.studiobot.ui.api.TrajectoryDataKeys
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.project.Project

/** Runs the actions the chat API needs. */
internal interface TrajectoryActionHandler {
  /** Opens an agent editor tab with the controller [controllerId] on [conversationId]. */
  fun performNewTabAction(project: Project, conversationId: String, controllerId: String)
}

/** Runs the registered actions. */
internal object DefaultTrajectoryActionHandler : TrajectoryActionHandler {
  private const val NEW_TAB_ACTION_ID =
    "com.google.studiobot.container.trajectory.NewTrajectoryTabAction"

  override fun performNewTabAction(project: Project, conversationId: String, controllerId: String) {
    val action = ActionManager.getInstance().getAction(NEW_TAB_ACTION_ID) ?: return
    // Lookups match on the key's name; every other key gets null.
    val dataContext = DataContext { dataId ->
      when (dataId) {
        CommonDataKeys.PROJECT.name -> project
        TrajectoryDataKeys.OpenTab.CONVERSATION_ID_KEY.name -> conversationId
        TrajectoryDataKeys.OpenTab.CONTROLLER_ID_KEY.name -> controllerId
        else -> null
      }
    }
    // The action reads the conversation and controller ids from this context.
    action.actionPerformed(AnActionEvent(dataContext))
  }
}
