// Host stand-in: the IDE's FileEditorManager, the files open in the editor of a project; a file
// gets the editor of the first registered FileEditorProvider that accepts it, or a plain text editor.
package com.intellij.openapi.fileEditor

import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.vfs.VirtualFile
import java.util.concurrent.CopyOnWriteArrayList

/** The files open in the editor of one project, the selected one last. */
open class FileEditorManager(private val project: Project? = null) {
  private val files = CopyOnWriteArrayList<VirtualFile>()
  private val editors = java.util.concurrent.ConcurrentHashMap<VirtualFile, FileEditor>()

  /** The open files. */
  val openFiles: Array<VirtualFile>
    get() = files.toTypedArray()

  /** The selected file, or none. */
  val selectedFiles: Array<VirtualFile>
    get() = listOfNotNull(files.lastOrNull()).toTypedArray()

  /** The editor of the selected file, or null. */
  val selectedEditor: FileEditor?
    get() = files.lastOrNull()?.let { editorOf(it) }

  /** The editors of the selected file. */
  val selectedEditors: Array<FileEditor>
    get() = listOfNotNull(selectedEditor).toTypedArray()

  /** The editors of all open files. */
  val allEditors: Array<FileEditor>
    get() = files.map { editorOf(it) }.toTypedArray()

  private fun editorOf(file: VirtualFile): FileEditor =
    editors[file] ?: object : FileEditor { override fun getFile() = file }

  /** Opens [file] and selects it; its editor is made on first opening and shown. */
  fun openFile(file: VirtualFile, focusEditor: Boolean) {
    val oldFile = files.lastOrNull()
    files.remove(file)
    files += file
    val project = project ?: return
    if (oldFile != file) {
      project.messageBus.syncPublisher(FileEditorManagerListener.FILE_EDITOR_MANAGER)
        .selectionChanged(FileEditorManagerEvent(this, oldFile, file))
    }
    val editor =
      editors[file]
        ?: FileEditorProvider.EP_FILE_EDITOR_PROVIDER.extensionList
          .firstOrNull { it.accept(project, file) }
          ?.createEditor(project, file)
          ?.also { editors[file] = it }
        ?: textEditor(project, file)?.also { editors[file] = it }
        ?: return
    editorShowHandler(editor)
  }

  /** Opens [descriptor]'s file and puts a text editor's caret at the start of its line. */
  fun openEditor(descriptor: OpenFileDescriptor, focusEditor: Boolean): List<FileEditor> {
    openFile(descriptor.file, focusEditor)
    val editor = editors[descriptor.file] ?: return emptyList()
    val area = (editor.getComponent() as? javax.swing.JScrollPane)?.viewport?.view as? javax.swing.JTextArea
    area?.caretPosition = area.getLineStartOffset(descriptor.line.coerceIn(0, area.lineCount - 1))
    return listOf(editor)
  }

  /** A plain text editor of [file], or null when it has no text. */
  private fun textEditor(project: Project, file: VirtualFile): FileEditor? {
    val document = FileDocumentManager.getInstance().getDocument(file) ?: return null
    val component = com.intellij.openapi.editor.Editor(document, project, file).component
    return object : FileEditor {
      override fun getFile() = file

      override fun getComponent() = component
    }
  }

  /** Closes [file] and disposes its editor. */
  fun closeFile(file: VirtualFile) {
    files.remove(file)
    editors.remove(file)?.let { Disposer.dispose(it) }
  }

  companion object {
    /** How the host shows a provider's editor (the launcher sets a window; default: nothing). */
    @Volatile var editorShowHandler: (FileEditor) -> Unit = {}

    @JvmStatic fun getInstance(project: Project): FileEditorManager =
      project.getService(com.intellij.openapi.fileEditor.ex.FileEditorManagerEx::class.java)
  }
}
