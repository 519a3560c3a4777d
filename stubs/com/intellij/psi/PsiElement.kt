// Host stand-in: the IDE's PsiElement; PSI here is a plain text-based stand-in.
package com.intellij.psi

import com.intellij.openapi.project.Project
import com.intellij.openapi.util.TextRange

/** A part of a file's text. */
interface PsiElement {
  /** The project of the file. */
  val project: Project

  /** The file the element is in, or null for one in no file. */
  val containingFile: PsiFile?

  /** The element's text. */
  val text: String

  /** Where the element lies in its file. */
  val textRange: TextRange

  /** The element to open for the user: the element itself. */
  val navigationElement: PsiElement
    get() = this
}
