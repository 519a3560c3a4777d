// Host stand-in: the IDE's EditorFactory, making documents and editors.
package com.intellij.openapi.editor

import com.intellij.openapi.editor.ex.EditorEx
import com.intellij.openapi.project.Project
import javax.swing.JTextArea

/** Makes documents and editors, and releases editors. */
class EditorFactory private constructor() {
  /** A document of [text] belonging to no file. */
  fun createDocument(text: CharSequence): Document = Document(text.toString())

  /** A read-only editor of [document]. */
  fun createViewer(document: Document, project: Project?): Editor =
    EditorEx(document, project).also { (it.contentComponent as? JTextArea)?.isEditable = false }

  /** Releases [editor]; the stand-in editors hold nothing to release. */
  fun releaseEditor(editor: Editor) {}

  companion object {
    private val instance = EditorFactory()

    @JvmStatic fun getInstance(): EditorFactory = instance
  }
}
