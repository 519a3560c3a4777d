// Host stand-in: the IDE's EditorWindow, a group of editor tabs.
package com.intellij.openapi.fileEditor.impl

import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.vfs.VirtualFile

/** The tabs of one editor window. */
class EditorWindow(private val manager: FileEditorManager) {
  /** The files open in the window. */
  val fileList: List<VirtualFile>
    get() = manager.openFiles.toList()

  /** Opens [virtualFile] beside the window's files (the stand-in has no split). */
  fun split(orientation: Int, forceSplit: Boolean, virtualFile: VirtualFile?, focusNew: Boolean) {
    virtualFile?.let { manager.openFile(it, focusNew) }
  }
}
