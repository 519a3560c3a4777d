package com.google.tools.intellij.aiplugin.outlines

import com.intellij.openapi.Disposable
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.Inlay
import com.intellij.openapi.util.Disposer
import java.awt.event.ComponentAdapter
import java.awt.event.ComponentEvent

/**
 * A renderer responsible for displaying outlines in the editor as block inlays.
 *
 * @param editor The editor instance where outlines will be rendered.
 */
class OutlinesRenderer(private val editor: Editor) : Disposable {

  private val inlays = mutableListOf<Inlay<*>>()

  private val componentListener =
    object : ComponentAdapter() {
      override fun componentResized(e: ComponentEvent?) {
        inlays.forEach { it.update() }
      }
    }

  init {
    editor.component.addComponentListener(componentListener)
  }

  /** Gets the editor associated with this renderer. */
  fun getEditor(): Editor = editor

  /**
   * Renders the given outlines in the editor.
   * @param outlinesData The data representing the outlines to display.
   */
  fun showOutlines(outlinesData: OutlinesData) {
    val document = editor.document
    // Inlays are appended to the list and earlier ones are not removed here; all of them are
    // disposed only in dispose.
    outlinesData.outlines.forEach { outline ->
      val lineNumber = outline.lineNumber - 1
      if (lineNumber in 0 until document.lineCount) {
        val offset = document.getLineEndOffset(lineNumber)
        if (offset != -1) {
          val presentationRenderer = OutlinePresentationRenderer(editor, outline.comment)
          // The inlay is anchored at the line end with showAbove false, so it appears below the
          // line.
          val inlay = editor.inlayModel.addBlockElement(offset, true, false, 1, presentationRenderer)
          inlay?.let { inlays.add(it) }
        }
      }
    }
  }

  override fun dispose() {
    inlays.forEach { Disposer.dispose(it) }
    inlays.clear()
    // Removing the listener stops the editor component from keeping this renderer reachable.
    editor.component.removeComponentListener(componentListener)
  }
}
