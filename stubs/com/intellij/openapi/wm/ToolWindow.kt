// Host stand-in: the IDE's ToolWindow: a titled panel of contents that the launcher shows in a window.
package com.intellij.openapi.wm

import com.intellij.openapi.project.Project
import com.intellij.ui.content.ContentManager

/** A tool window of [project]; [onShow] is how the host brings it up. */
class ToolWindow(val id: String, val project: Project, private val onShow: (ToolWindow) -> Unit = {}) {
  val contentManager: ContentManager = ContentManager()

  var title: String? = id
  var stripeTitle: String = id

  var isVisible: Boolean = false
    private set

  val isActive: Boolean
    get() = isVisible

  val component: javax.swing.JComponent
    get() = contentManager.component

  /** Shows the window, then runs [runnable]. */
  fun activate(runnable: Runnable?) {
    show(runnable)
  }

  fun activate(runnable: Runnable?, autoFocusContents: Boolean) = activate(runnable)

  fun show(runnable: Runnable? = null) {
    isVisible = true
    onShow(this)
    runnable?.run()
  }

  fun hide(runnable: Runnable? = null) {
    isVisible = false
    runnable?.run()
  }
}
