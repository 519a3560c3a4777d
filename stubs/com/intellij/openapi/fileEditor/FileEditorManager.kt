// Host stand-in: the IDE's FileEditorManager, the files open in the editor of a project.
package com.intellij.openapi.fileEditor

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import java.util.concurrent.CopyOnWriteArrayList

/** The files open in the editor of one project, the selected one last. */
class FileEditorManager {
  private val files = CopyOnWriteArrayList<VirtualFile>()

  /** The open files. */
  val openFiles: Array<VirtualFile>
    get() = files.toTypedArray()

  /** The selected file, or none. */
  val selectedFiles: Array<VirtualFile>
    get() = listOfNotNull(files.lastOrNull()).toTypedArray()

  /** The editor of the selected file, or null. */
  val selectedEditor: FileEditor?
    get() = files.lastOrNull()?.let { file -> object : FileEditor { override fun getFile() = file } }

  /** Opens [file] and selects it. */
  fun openFile(file: VirtualFile, focusEditor: Boolean) {
    files.remove(file)
    files += file
  }

  companion object {
    @JvmStatic fun getInstance(project: Project): FileEditorManager =
      project.getService(FileEditorManager::class.java)
  }
}
