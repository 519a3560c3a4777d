/*
 * IDE action that asks the user for an app description and then starts a new-project agent on it.
 * If the V2 UI flag is on, it opens a new conversation with the V2 agent config and sends the
 * request from the project's coroutine scope. Otherwise a second flag picks SimpleNewProjectAgent
 * or NewProjectAgent, built from the project's tools. That agent is then run on the pinned bot
 * session through invokeLater.
 */
package com.android.studio.ml.npa

import com.android.studio.ml.bot.BotToolWindowService
import com.android.tools.idea.flags.StudioFlags
import com.google.aiplugin.agents.Agent
import com.google.aiplugin.agents.ToolsProvider
import com.google.studiobot.ui.api.ConversationTarget
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.ui.Messages
import kotlinx.coroutines.launch

class RunNewProjectAgentAction : AnAction() {
  override fun actionPerformed(e: AnActionEvent) {
    // The action does nothing when no project is open.
    val project = e.project ?: return
    val userRequest =
      Messages.showInputDialog(
        project,
        "What app would you like to create?",
        "New Project with Gemini",
        Messages.getQuestionIcon(),
      )

    // A cancelled dialog returns null, and blank text is also rejected, so no agent starts.
    if (userRequest.isNullOrBlank()) {
      return
    }

    if (StudioFlags.STUDIOBOT_V2_UI_ENABLED.get()) {
      val conversationTarget =
        ConversationTarget.NewConversation(NewProjectAgentV2.createAgentConfig())
      // The query is sent off the EDT, which it needs to show the tool window.
      project.coroutineScope.launch {
        newProjectAgentActionPerformed(project, userRequest, conversationTarget)
      }
    } else {
      val myAgent: Agent =
        if (StudioFlags.GEMINI_SIMPLE_NEW_PROJECT_AGENT.get()) {
          // Both flags are read on every invocation, so toggling them affects the next run without
          // a restart.
          SimpleNewProjectAgent(userRequest, ToolsProvider.getTools(project))
        } else {
          NewProjectAgent(userRequest, ToolsProvider.getTools(project))
        }
      // The agent is built on the calling thread, and only the session run is queued on the
      // application event thread.
      ApplicationManager.getApplication()
        .invokeLater {
          BotToolWindowService.getInstance(project).runAgentOnPinnedSession(
            myAgent,
            userRequest,
            "new project",
          )
        }
    }
  }
}
