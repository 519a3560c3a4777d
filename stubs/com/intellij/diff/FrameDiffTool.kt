// Host stand-in: the IDE's FrameDiffTool, making diff viewers that fit in a panel.
package com.intellij.diff

import com.intellij.diff.requests.DiffRequest
import com.intellij.openapi.Disposable
import javax.swing.JComponent

/** Makes viewers of diff requests that fit in a panel. */
interface FrameDiffTool {
  /** A viewer of [request] shown in [context]; [DiffViewer.init] must run before it is shown. */
  fun createComponent(context: DiffContext, request: DiffRequest): DiffViewer

  /** A diff viewer: its Swing [component]; disposing it releases its editors. */
  interface DiffViewer : Disposable {
    val component: JComponent

    /** Lays the diff out in [component]. */
    fun init()
  }
}
