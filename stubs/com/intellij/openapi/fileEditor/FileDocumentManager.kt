// Host stand-in: the IDE's FileDocumentManager: one Document per text file, saved back to disk.
package com.intellij.openapi.fileEditor

import com.intellij.openapi.editor.Document
import com.intellij.openapi.vfs.VirtualFile
import java.util.concurrent.ConcurrentHashMap

/** Keeps the open documents of files and writes them back. */
class FileDocumentManager private constructor() {
  private class FileDocument(val file: VirtualFile, text: String) : Document(text) {
    var savedStamp = modificationStamp
  }

  private val documents = ConcurrentHashMap<VirtualFile, FileDocument>()

  /** The document of a text [file], made from its content on first use. */
  fun getDocument(file: VirtualFile): Document? {
    if (file.isDirectory || !file.isValid) return null
    val bytes = file.contentsToByteArray()
    if (bytes.take(8000).any { it == 0.toByte() }) return null
    return documents.getOrPut(file) { FileDocument(file, String(bytes, file.charset).replace("\r\n", "\n")) }
  }

  fun getCachedDocument(file: VirtualFile): Document? = documents[file]

  fun getFile(document: Document): VirtualFile? = (document as? FileDocument)?.file

  fun isDocumentUnsaved(document: Document): Boolean =
    (document as? FileDocument)?.let { it.savedStamp != it.modificationStamp } ?: false

  fun isFileModified(file: VirtualFile): Boolean = documents[file]?.let { isDocumentUnsaved(it) } ?: false

  fun saveDocument(document: Document) {
    val d = document as? FileDocument ?: return
    d.file.setBinaryContent(d.text.toByteArray(d.file.charset))
    d.savedStamp = d.modificationStamp
  }

  fun saveAllDocuments() =
    documents.values.filter { it.file.isValid && isDocumentUnsaved(it) }.forEach { saveDocument(it) }

  /** Drops unsaved changes and reads the file again. */
  fun reloadFromDisk(document: Document) {
    val d = document as? FileDocument ?: return
    d.setText(String(d.file.contentsToByteArray(), d.file.charset))
    d.savedStamp = d.modificationStamp
  }

  companion object {
    private val instance = FileDocumentManager()

    @JvmStatic fun getInstance(): FileDocumentManager = instance
  }
}
