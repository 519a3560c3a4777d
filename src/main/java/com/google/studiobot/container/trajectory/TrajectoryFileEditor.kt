/*
 * Hosts one Trajectory Agent session as an editor tab, backed by a TrajectoryUiController keyed by
 * the file's controllerId. The editor builds its panel from that controller and maps its state to
 * the selected conversation id. It registers with AgentNotificationService so the service can ask
 * what is visible and bring a conversation forward.
 */
package com.google.studiobot.container.trajectory

import com.google.aiplugin.agents.AgentNotificationService
import com.google.studiobot.controller.TrajectoryUiController
import com.google.studiobot.controller.querybox.ChangesDrawerService
import com.google.studiobot.ui.TrajectoryEvent
import com.google.studiobot.ui.TrajectoryUiState
import com.intellij.openapi.fileEditor.FileEditor
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileEditor.FileEditorState
import com.intellij.openapi.fileEditor.FileEditorStateLevel
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.util.UserDataHolderBase
import com.intellij.openapi.vfs.VirtualFile
import java.beans.PropertyChangeListener
import javax.swing.JComponent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import org.jetbrains.jewel.bridge.code.highlighting.CodeHighlighterFactory

/**
 * FileEditor implementation for a Trajectory Agent session.
 * Hosted in the main editor area as a tab.
 */
class TrajectoryFileEditor(
  private val project: Project,
  private val file: TrajectoryVirtualFile,
) : UserDataHolderBase(), FileEditor {

  /**
   * SupervisorJob keeps one failed child coroutine from cancelling the others; dispose cancels the
   * whole scope.
   */
  private val coroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

  val controller =
    TrajectoryUiController(
      project = project,
      coroutineScope = coroutineScope,
      controllerId = file.controllerId,
      initialConversationId = file.initialConversationId,
    ).also { AgentNotificationService.getInstance(project) }

  /**
   * Reports a conversation as visible only if the controller shows it and this exact editor
   * instance (identity, not equality) is among the selected editors.
   */
  private val visibilityProvider = { id: String ->
    controller.isShowingConversation(id) &&
      FileEditorManager.getInstance(project).selectedEditors.any { it === this }
  }

  private val conversationHandler =
    object : AgentNotificationService.ConversationHandler {
      override fun isShowing(id: String): Boolean =
        controller.isShowingConversation(id)

      override fun isActive(): Boolean =
        FileEditorManager.getInstance(project).selectedEditors.any { it === this@TrajectoryFileEditor }

      // First selects the conversation in the controller, then opens and focuses this tab; it
      // reports success unconditionally.
      override fun showConversation(id: String): Boolean {
        controller.handleEvent(
          TrajectoryEvent.SelectConversation(id)
        )
        FileEditorManager.getInstance(project).openFile(file, true)
        return true
      }
    }

  /**
   * Must stay below visibilityProvider and conversationHandler, since Kotlin initializes members
   * in declaration order and they would still be null here otherwise. If the service is null,
   * nothing is registered.
   */
  init {
    // Ties the controller's disposal to this editor.
    Disposer.register(this, controller)
    AgentNotificationService.getInstance(project)?.let { service ->
      service.addVisibilityProvider(visibilityProvider)
      service.registerConversationHandler(conversationHandler)
      // Undoes both registrations when the editor is disposed.
      Disposer.register(this) {
        service.removeVisibilityProvider(visibilityProvider)
        service.unregisterConversationHandler(conversationHandler)
      }
    }
  }

  private val component: JComponent = createTrajectoryPanel(
    controller = controller,
    changesDrawerService = ChangesDrawerService.getInstance(project),
    codeHighlighter = CodeHighlighterFactory.getInstance(project).createHighlighter()
  )

  override fun getComponent(): JComponent = component
  override fun getPreferredFocusedComponent(): JComponent = component
  override fun getName(): String = "Agent Session"
  override fun setState(state: FileEditorState) {
    // Other state types, or a null id, leave the current selection unchanged.
    if (state is TrajectoryFileEditorState && state.conversationId != null) {
      controller.handleEvent(
        TrajectoryEvent.SelectConversation(state.conversationId)
      )
    }
  }
  override fun getState(level: FileEditorStateLevel): FileEditorState {
    // Yields null unless the UI is in the Timeline state.
    val selectedId = (controller.uiState.value as? TrajectoryUiState.Timeline)?.timelineState?.selectedConversationId
    return TrajectoryFileEditorState(selectedId)
  }
  override fun isModified(): Boolean = false
  override fun isValid(): Boolean = true
  override fun addPropertyChangeListener(listener: PropertyChangeListener) {}
  override fun removePropertyChangeListener(listener: PropertyChangeListener) {}
  override fun getFile(): VirtualFile = file
  override fun dispose() {
    AgentNotificationService.getInstance(project)?.removeVisibilityProvider(visibilityProvider)
    // Stops every coroutine started in this scope, including those the controller launched.
    coroutineScope.cancel()
  }
}
