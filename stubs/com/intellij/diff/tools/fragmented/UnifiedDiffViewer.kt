// Host stand-in: the IDE's UnifiedDiffViewer: both sides in one read-only editor, removed lines
// marked "-" and added lines "+" around their unchanged neighbours.
package com.intellij.diff.tools.fragmented

import com.intellij.diff.DiffContext
import com.intellij.diff.EditorDiffViewer
import com.intellij.diff.contents.DocumentContent
import com.intellij.diff.requests.ContentDiffRequest
import com.intellij.diff.requests.DiffRequest
import com.intellij.diff.util.Side
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.ex.EditorEx
import javax.swing.JComponent
import javax.swing.JTextArea

/** Shows [request]'s two sides as one text; the lines both share are kept once. */
open class UnifiedDiffViewer(val context: DiffContext, val request: DiffRequest) :
  EditorDiffViewer {
  private val before = side(0).lines()
  private val after = side(1).lines()
  private val head = before.zip(after).takeWhile { (a, b) -> a == b }.size
  private val tail =
    before.drop(head).asReversed().zip(after.drop(head).asReversed())
      .takeWhile { (a, b) -> a == b }.size
  private val removed = before.subList(head, before.size - tail)

  private val editor =
    EditorEx(
      Document(
        (before.take(head).map { "  $it" } + removed.map { "- $it" } +
            after.subList(head, after.size - tail).map { "+ $it" } +
            after.takeLast(tail).map { "  $it" })
          .joinToString("\n")
      ),
      context.getProject(),
    )

  override val editors: List<EditorEx> = listOf(editor)

  override val component: JComponent
    get() = editor.component

  override fun init() {
    (editor.contentComponent as? JTextArea)?.isEditable = false
  }

  /** The line of the unified editor showing line [line] (0-based) of [side]. */
  fun transferLineToOneside(side: Side, line: Int): Int =
    when {
      line < head -> line
      side == Side.LEFT -> line
      else -> line + removed.size
    }

  override fun dispose() {}

  private fun side(index: Int): String =
    ((request as? ContentDiffRequest)?.contents?.getOrNull(index) as? DocumentContent)?.text
      .orEmpty()
}
