// Host stand-in: the IDE's PsiFile, here a file's text.
package com.intellij.psi

import com.intellij.openapi.project.Project
import com.intellij.openapi.util.TextRange
import com.intellij.openapi.vfs.VirtualFile
import javax.swing.Icon

/** The PSI of the text file [virtualFile]. */
class PsiFile(override val project: Project, val virtualFile: VirtualFile) : PsiElement {
  /** The file and its document. */
  val viewProvider = FileViewProvider(virtualFile)

  /** The file's name. */
  val name: String
    get() = virtualFile.name

  override val containingFile: PsiFile
    get() = this

  override val text: String
    get() = viewProvider.document?.text ?: ""

  override val textRange: TextRange
    get() = TextRange(0, text.length)

  /** The file's icon; the stand-in has no file type icons. */
  fun getIcon(flags: Int): Icon? = null

  override fun equals(other: Any?): Boolean = other is PsiFile && other.virtualFile == virtualFile

  override fun hashCode(): Int = virtualFile.hashCode()
}
