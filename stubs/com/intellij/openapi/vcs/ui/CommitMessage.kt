// Host stand-in: the IDE's CommitMessage, the commit message editor in a loading panel.
package com.intellij.openapi.vcs.ui

import com.intellij.ui.components.JBLoadingPanel
import com.intellij.vcs.commit.CommitMessageUi
import java.awt.BorderLayout
import javax.swing.JTextArea

/** The commit message editor: a text area inside a loading panel. */
class CommitMessage : CommitMessageUi {
  /** The text field holding the message. */
  val editorField: JTextArea = JTextArea()

  /** The panel around the field that shows the loading state. */
  val loadingPanel: JBLoadingPanel =
    JBLoadingPanel().apply { add(editorField, BorderLayout.CENTER) }

  override var text: String
    get() = editorField.text
    set(value) {
      editorField.text = value
    }

  override fun startLoading() = loadingPanel.startLoading()

  override fun stopLoading() = loadingPanel.stopLoading()
}
