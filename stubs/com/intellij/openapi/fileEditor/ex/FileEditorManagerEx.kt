// Host stand-in: the IDE's FileEditorManagerEx, the editor windows of a project; the stand-in has
// one window holding every open file.
package com.intellij.openapi.fileEditor.ex

import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileEditor.impl.EditorWindow
import com.intellij.openapi.fileEditor.impl.FileEditorOpenOptions
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

/** The editor manager with its windows. */
class FileEditorManagerEx(project: Project) : FileEditorManager(project) {
  private val window = EditorWindow(this)

  /** The editor windows. */
  val windows: Array<EditorWindow>
    get() = arrayOf(window)

  /** The window with the focus. */
  val currentWindow: EditorWindow?
    get() = window

  /** Opens [file] in [window] (the only one here). */
  fun openFile(file: VirtualFile, window: EditorWindow?, options: FileEditorOpenOptions) {
    openFile(file, options.requestFocus)
  }

  companion object {
    @JvmStatic fun getInstanceEx(project: Project): FileEditorManagerEx =
      FileEditorManager.getInstance(project) as FileEditorManagerEx
  }
}
