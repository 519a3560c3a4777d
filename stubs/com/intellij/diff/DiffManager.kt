// Host stand-in: the IDE's DiffManager, opening diff windows; a Swing window of two text panes.
package com.intellij.diff

import com.intellij.diff.contents.DocumentContent
import com.intellij.diff.requests.DiffRequest
import com.intellij.diff.requests.SimpleDiffRequest
import com.intellij.openapi.project.Project
import java.awt.GraphicsEnvironment
import javax.swing.JFrame
import javax.swing.JScrollPane
import javax.swing.JSplitPane
import javax.swing.JTextArea

/** Opens diff windows. */
class DiffManager private constructor() {
  /** Shows [request] side by side in a window; without a display nothing is shown. */
  fun showDiff(project: Project?, request: DiffRequest) {
    if (GraphicsEnvironment.isHeadless() || request !is SimpleDiffRequest) return
    fun pane(content: Any): JScrollPane {
      val text = JTextArea((content as? DocumentContent)?.text.orEmpty())
      text.isEditable = false
      return JScrollPane(text)
    }
    JFrame(request.title ?: "Diff").apply {
      val left = pane(request.content1)
      contentPane.add(JSplitPane(JSplitPane.HORIZONTAL_SPLIT, left, pane(request.content2)))
      setSize(1000, 700)
      isVisible = true
    }
  }

  companion object {
    private val instance = DiffManager()

    @JvmStatic fun getInstance(): DiffManager = instance
  }
}
