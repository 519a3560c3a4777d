// Host stand-in: the IDE's PsiManager, which gives the PSI of files.
package com.intellij.psi

import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

/** Gives the PSI of the files of [project]. */
class PsiManager(private val project: Project) {
  /** The PSI of [file], or null for a directory or a binary file. */
  fun findFile(file: VirtualFile): PsiFile? =
    if (file.isDirectory || FileDocumentManager.getInstance().getDocument(file) == null) null
    else PsiFile(project, file)

  companion object {
    @JvmStatic
    fun getInstance(project: Project): PsiManager = project.getService(PsiManager::class.java)
  }
}
