// Host stand-in: the IDE's FileViewProvider, the link between a PSI file and its document.
package com.intellij.psi

import com.intellij.openapi.editor.Document
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.vfs.VirtualFile

/** The file and document behind a PSI file. */
class FileViewProvider(val virtualFile: VirtualFile) {
  /** The file's document, or null for a binary file. */
  val document: Document?
    get() = FileDocumentManager.getInstance().getDocument(virtualFile)
}
