// Host stand-in: an element of the text-based PSI, a range of a file's text.
package com.intellij.psi.impl

import com.intellij.openapi.project.Project
import com.intellij.openapi.util.TextRange
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile

/** The part [textRange] of [containingFile]'s text. */
open class TextPsiElement(override val containingFile: PsiFile, override val textRange: TextRange) :
  PsiElement {
  override val project: Project
    get() = containingFile.project

  override val text: String
    get() =
      containingFile.text.let {
        it.substring(minOf(textRange.startOffset, it.length), minOf(textRange.endOffset, it.length))
      }

  override fun equals(other: Any?): Boolean =
    other is TextPsiElement && other.javaClass == javaClass &&
      other.containingFile == containingFile && other.textRange == textRange

  override fun hashCode(): Int = containingFile.hashCode() * 31 + textRange.hashCode()

  override fun toString(): String = "${javaClass.simpleName}($text)"
}
