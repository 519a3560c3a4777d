/*
 * Builds the chat tool window's content. With the V2 UI flag off it hands the window to the
 * timeline content and does nothing else. Otherwise it creates a controller with its own coroutine
 * scope and links it to the agent notification service. It then adds the Compose panel from
 * createTrajectoryPanel. Disposal flows from the project to the controller, and from the
 * controller to the scope and the service registrations.
 */
package com.google.studiobot.container.trajectory

import com.android.studio.ml.bot.ui.createTimelineToolWindowContent
import com.android.tools.idea.flags.StudioFlags
import com.google.aiplugin.agents.AgentNotificationService
import com.google.studiobot.controller.TrajectoryUiController
import com.google.studiobot.controller.querybox.ChangesDrawerService
import com.google.studiobot.ui.TrajectoryEvent
import com.intellij.openapi.project.DumbAware
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.wm.ToolWindow
import com.intellij.openapi.wm.ToolWindowFactory
import com.intellij.ui.content.ContentFactory
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import org.jetbrains.jewel.bridge.code.highlighting.CodeHighlighterFactory

/**
 * Fills the "StudioBot" tool window with the chat: a [TrajectoryUiController] with the id
 * "TOOL_WINDOW", to which the actions and the chat API address their requests.
 */
class StudioBotToolWindowFactory : ToolWindowFactory, DumbAware {
  override fun createToolWindowContent(project: Project, toolWindow: ToolWindow) {
    // Returning here skips the controller, the scope and the registrations.
    if (!StudioFlags.STUDIOBOT_V2_UI_ENABLED.get()) return createTimelineToolWindowContent(project, toolWindow)
    // With a SupervisorJob, a failing child coroutine does not cancel the rest of the scope.
    val coroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    val controller = TrajectoryUiController(project, coroutineScope, controllerId = "TOOL_WINDOW")
    // The project disposes the controller, and the controller then cancels the scope, so the scope
    // lives exactly as long as the controller.
    Disposer.register(project, controller)
    Disposer.register(controller) { coroutineScope.cancel() }
    // When the service is null, no handler or visibility provider is registered and the rest of
    // the window still works.
    AgentNotificationService.getInstance(project)?.let { service ->
      val visibilityProvider = { id: String ->
        toolWindow.isVisible && controller.isShowingConversation(id)
      }
      val handler =
        object : AgentNotificationService.ConversationHandler {
          override fun isShowing(id: String): Boolean = controller.isShowingConversation(id)

          override fun isActive(): Boolean = toolWindow.isVisible

          // Selects the conversation, then brings the tool window forward; this always reports
          // success.
          override fun showConversation(id: String): Boolean {
            controller.handleEvent(TrajectoryEvent.SelectConversation(id))
            toolWindow.activate(null)
            return true
          }
        }
      service.addVisibilityProvider(visibilityProvider)
      service.registerConversationHandler(handler)
      // Undone on controller disposal, so the service keeps no provider or handler that points at
      // a disposed controller.
      Disposer.register(controller) {
        service.removeVisibilityProvider(visibilityProvider)
        service.unregisterConversationHandler(handler)
      }
    }
    val panel =
      createTrajectoryPanel(
        controller = controller,
        changesDrawerService = ChangesDrawerService.getInstance(project),
        codeHighlighter = CodeHighlighterFactory.getInstance(project).createHighlighter(),
      )
    val content = ContentFactory.getInstance().createContent(panel, "", false)
    toolWindow.contentManager.addContent(content)
  }
}
