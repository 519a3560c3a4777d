// Host stand-in: the IDE's EditorEx, the extended editor of consoles and editors.
package com.intellij.openapi.editor.ex

import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.EditorSettings
import com.intellij.openapi.editor.highlighter.EditorHighlighter
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import java.awt.Color
import javax.swing.JComponent
import javax.swing.JPanel
import javax.swing.JScrollPane

/** An editor, such as a console's. */
open class EditorEx(document: Document, project: Project?, virtualFile: VirtualFile? = null) :
  Editor(document, project, virtualFile) {
  /** The syntax colouring of the text. */
  var highlighter: EditorHighlighter? = null

  /** What the editor shows besides the text. */
  val settings: EditorSettings = EditorSettings()

  /** The scroll pane around the text. */
  val scrollPane: JScrollPane
    get() = component as JScrollPane

  /** The gutter; the stand-in editors draw none. */
  val gutterComponentEx: JComponent = JPanel()

  /** The background of the text. */
  var backgroundColor: Color
    get() = contentComponent.background
    set(value) {
      contentComponent.background = value
    }
}
