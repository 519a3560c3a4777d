// Host stand-in: the IDE's Editor: a document shown in a Swing text component, with a selection.
package com.intellij.openapi.editor

import com.intellij.openapi.project.Project
import com.intellij.openapi.editor.markup.MarkupModel
import com.intellij.openapi.util.UserDataHolderBase
import com.intellij.openapi.vfs.VirtualFile
import javax.swing.JComponent
import javax.swing.JScrollPane
import javax.swing.JTextArea
import javax.swing.SwingUtilities

/** An editor of [document] of [virtualFile] in [project]. */
open class Editor(val document: Document, val project: Project?, val virtualFile: VirtualFile? = null) :
  UserDataHolderBase() {
  /** The text component the document is shown in. */
  val contentComponent: JComponent = JTextArea(document.text)

  /** The editor's outer component. */
  val component: JComponent = JScrollPane(contentComponent)

  val selectionModel: SelectionModel = SelectionModel(document)

  val caretModel: CaretModel = CaretModel()

  /** The inlays drawn between the lines. */
  val inlayModel: InlayModel = InlayModel(this)

  /** The highlighters drawn over the text. */
  val markupModel: MarkupModel = MarkupModel(contentComponent as JTextArea)

  /** The folded ranges of the text. */
  val foldingModel: FoldingModel = FoldingModel()

  init {
    // The text shown follows changes made to the document, such as an agent's edits.
    document.addChangeListener { changed ->
      val text = changed.text
      SwingUtilities.invokeLater { (contentComponent as JTextArea).text = text }
    }
  }
}

/** The selected range of an editor. */
class SelectionModel(private val document: Document) {
  var selectionStart: Int = 0
    private set

  var selectionEnd: Int = 0
    private set

  val selectedText: String?
    get() = if (hasSelection()) document.text.substring(selectionStart, selectionEnd) else null

  fun hasSelection(): Boolean = selectionEnd > selectionStart

  fun setSelection(startOffset: Int, endOffset: Int) {
    selectionStart = startOffset
    selectionEnd = endOffset
  }

  fun removeSelection() = setSelection(0, 0)
}

/** The caret of an editor. */
class CaretModel {
  var offset: Int = 0
    private set

  /** The one caret; the caret model is its own. */
  val primaryCaret: CaretModel
    get() = this

  fun moveToOffset(offset: Int) {
    this.offset = offset
  }
}
