// Host stand-in: the IDE's SimpleDiffViewer: the two sides of a diff in read-only editors side by
// side.
package com.intellij.diff.tools.simple

import com.intellij.diff.DiffContext
import com.intellij.diff.EditorDiffViewer
import com.intellij.diff.contents.DocumentContent
import com.intellij.diff.requests.ContentDiffRequest
import com.intellij.diff.requests.DiffRequest
import com.intellij.openapi.editor.EditorFactory
import com.intellij.openapi.editor.ex.EditorEx
import java.awt.GridLayout
import javax.swing.JComponent
import javax.swing.JPanel

/** Shows [request]'s sides, before on the left. */
open class SimpleDiffViewer(val context: DiffContext, val request: DiffRequest) : EditorDiffViewer {
  override val editors: List<EditorEx> =
    (0..1).map { index ->
      val text =
        ((request as? ContentDiffRequest)?.contents?.getOrNull(index) as? DocumentContent)?.text
      val factory = EditorFactory.getInstance()
      factory.createViewer(factory.createDocument(text.orEmpty()), context.getProject()) as EditorEx
    }

  override val component: JComponent = JPanel(GridLayout(1, 2))

  override fun init() {
    editors.forEach { component.add(it.component) }
  }

  override fun dispose() {
    editors.forEach { EditorFactory.getInstance().releaseEditor(it) }
  }
}
