/*
 * Shows a quick-edit panel as a component inlay under an editor offset and tears it down again.
 * show first disposes any earlier inlay, suppresses the floating code toolbar, and builds a
 * controller on its own coroutine scope. The inlay then owns the controller, the drawer state, the
 * panel and a file-selection listener, so disposing it ends the whole session. Two flows from the
 * drawer state resize the inlay or swap a diff view in below the panel. hide and dispose share one
 * AtomicReference and dispose the inlay on the event dispatch thread.
 */
package com.android.studio.ml.bot.ui.compose.quickedit

import com.android.tools.adtui.compose.StudioTheme
import com.google.studiobot.controller.ModelSetManager
import com.intellij.openapi.Disposable
import com.intellij.openapi.application.EDT
import com.intellij.openapi.editor.ComponentInlayAlignment
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.Inlay
import com.intellij.openapi.editor.InlayProperties
import com.intellij.openapi.editor.addComponentInlay
import com.intellij.openapi.fileEditor.FileEditorManagerEvent
import com.intellij.openapi.fileEditor.FileEditorManagerListener
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.util.Key
import com.intellij.openapi.wm.IdeFocusManager
import com.intellij.openapi.wm.ToolWindow
import com.intellij.ui.codeFloatingToolbar.CodeFloatingToolbar
import java.awt.BorderLayout
import java.util.concurrent.atomic.AtomicReference
import javax.swing.JComponent
import javax.swing.JPanel
import javax.swing.SwingUtilities
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch
import org.jetbrains.jewel.bridge.JewelComposePanel

class QuickEditInlayManager(
  val project: Project,
  val editor: Editor,
  val toolWindow: ToolWindow?,
  val modelSetManager: () -> ModelSetManager,
) : Disposable {

  /**
   * The live inlay, or null when none is shown; the compare-and-set calls on it keep an old
   * inlay's teardown from clearing a newer one.
   */
  private val currentInlay = AtomicReference<Inlay<*>?>(null)

  fun show(offset: Int) {
    hide()

    // The toolbar is re-enabled by the inlay's dispose hook below.
    if (!CodeFloatingToolbar.isTemporarilyDisabled()) {
      CodeFloatingToolbar.temporarilyDisable(true)
    }
    CodeFloatingToolbar.getToolbar(editor)?.scheduleHide()

    // SupervisorJob keeps one failed collector from cancelling the other; the scope is cancelled
    // when the inlay is disposed.
    val sessionScope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    // onClose routes back to hide, so closing from the panel disposes the inlay and everything
    // registered on it.
    val controller =
      QuickEditController(
        project = project,
        editor = editor,
        scope = sessionScope,
        onClose = { hide() },
        toolWindow = toolWindow,
        modelSetManager = modelSetManager,
      )

    val composePanel = JewelComposePanel { StudioTheme { QuickEditPanel(controller = controller) } }

    // Holds the edit panel on top and, when a change is selected, its diff below it.
    val component =
      object : JPanel(BorderLayout()) {
        var diffComponent: JComponent? = null

        init {
          setBackground(null)
          add(composePanel, BorderLayout.NORTH)
        }

        fun hideHorizontalPanel() {
          val component = diffComponent
          if (component != null) {
            remove(component)
            diffComponent = null
            // invalidate then revalidate makes Swing lay the panel out again after a child is
            // removed.
            invalidate()
            revalidate()
          }
        }

        fun showHorizontalPanel(component: JComponent) {
          hideHorizontalPanel()
          diffComponent = component

          add(component, BorderLayout.CENTER)

          invalidate()
          revalidate()
        }
      }

    // The inlay sits below the line at offset and stays visible inside folded regions.
    val properties = InlayProperties().showAbove(false).showWhenFolded(true)

    val inlay =
      editor.addComponentInlay(
        offset = offset,
        properties = properties,
        component = component,
        alignment = ComponentInlayAlignment.FIT_CONTENT_WIDTH,
      )

    if (inlay != null) {
      // If another show stored an inlay first, this session is torn down completely and the
      // existing inlay is kept.
      if (!currentInlay.compareAndSet(null, inlay)) {
        Disposer.dispose(inlay)
        sessionScope.cancel()
        Disposer.dispose(controller)
        Disposer.dispose(controller.agentChangesDrawerState)
        if (composePanel is Disposable) {
          Disposer.dispose(composePanel)
        }
        return
      }

      if (composePanel is Disposable) {
        Disposer.register(inlay, composePanel)
      }

      Disposer.register(inlay, controller)
      Disposer.register(inlay, controller.agentChangesDrawerState)

      Disposer.register(
        inlay,
        Disposable {
          // Clears the reference only if it still points to this inlay.
          currentInlay.compareAndSet(inlay, null)
          CodeFloatingToolbar.temporarilyDisable(false)
          sessionScope.cancel()
        },
      )

      // The connection is tied to the inlay, so switching the selected editor closes the session
      // until the inlay goes away.
      project.messageBus
        .connect(inlay)
        .subscribe(
          FileEditorManagerListener.FILE_EDITOR_MANAGER,
          object : FileEditorManagerListener {
            override fun selectionChanged(event: FileEditorManagerEvent) {
              controller.onClose()
            }
          },
        )

      sessionScope.launch(Dispatchers.EDT) {
        // update() re-measures the component after the touched-file list changes its height.
        controller.agentChangesDrawerState.touchedFiles.collect { inlay.update() }
      }

      sessionScope.launch(Dispatchers.EDT) {
        // collectLatest drops work for an older change once a newer one arrives; null removes the
        // diff view.
        controller.agentChangesDrawerState.touchedFilesWithDiffs.collectLatest { change ->
          if (change == null) {
            component.hideHorizontalPanel()
            inlay.update()
          } else {
            component.showHorizontalPanel(DiffComponent(change.inlineDiff.diffViewerPanel))
            inlay.update()
          }
        }
      }
    } else {
      // addComponentInlay returned null, so nothing owns the controller and it is disposed here.
      sessionScope.cancel()
      Disposer.dispose(controller)
    }

    // Focus is requested after the current event so the panel is attached first; it is skipped
    // once the project is disposed.
    SwingUtilities.invokeLater {
      if (project.isDisposed) return@invokeLater
      IdeFocusManager.getInstance(project).requestFocus(composePanel, true)
    }
  }

  fun hide() {
    // getAndSet lets only one caller take and dispose a given inlay.
    val inlayToDispose = currentInlay.getAndSet(null) ?: return

    if (SwingUtilities.isEventDispatchThread()) {
      Disposer.dispose(inlayToDispose)
    } else {
      SwingUtilities.invokeLater { Disposer.dispose(inlayToDispose) }
    }
  }

  override fun dispose() {
    hide()
  }
}

/** The quick edit manager of an editor, kept in the editor's user data. */
internal val QUICK_EDIT_MANAGER_KEY = Key.create<QuickEditInlayManager>("QuickEditInlayManager")
