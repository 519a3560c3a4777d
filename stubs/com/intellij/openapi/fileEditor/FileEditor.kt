// Host stand-in: the IDE's FileEditor, an editor of one file in an editor tab.
package com.intellij.openapi.fileEditor

import com.intellij.openapi.Disposable
import com.intellij.openapi.vfs.VirtualFile
import java.beans.PropertyChangeListener
import javax.swing.JComponent
import javax.swing.JPanel

/** An editor showing a file; the host puts its [getComponent] in an editor tab. */
interface FileEditor : Disposable {
  /** The file the editor shows. */
  fun getFile(): VirtualFile?

  /** The editor's Swing component. */
  fun getComponent(): JComponent = JPanel()

  /** The component that gets the focus when the editor is selected. */
  fun getPreferredFocusedComponent(): JComponent? = null

  /** The tab's name. */
  fun getName(): String = getFile()?.name.orEmpty()

  /** Restores a saved [state]. */
  fun setState(state: FileEditorState) {}

  /** The state to save at [level]. */
  fun getState(level: FileEditorStateLevel): FileEditorState = FileEditorState.INSTANCE

  fun isModified(): Boolean = false

  fun isValid(): Boolean = true

  fun addPropertyChangeListener(listener: PropertyChangeListener) {}

  fun removePropertyChangeListener(listener: PropertyChangeListener) {}

  override fun dispose() {}
}
