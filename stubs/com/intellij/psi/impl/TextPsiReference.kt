// Host stand-in: a reference of the text-based PSI, a word that is a declaration's name.
package com.intellij.psi.impl

import com.intellij.psi.PsiElement
import com.intellij.psi.PsiReference

/** The word [element] that names [declaration]. */
class TextPsiReference(override val element: PsiElement, private val declaration: PsiElement) :
  PsiReference {
  override fun resolve(): PsiElement = declaration
}
