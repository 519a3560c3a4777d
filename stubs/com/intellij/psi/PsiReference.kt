// Host stand-in: the IDE's PsiReference, a use of a name that refers to a declaration.
package com.intellij.psi

/** The use [element] of a name, which refers to a declaration. */
interface PsiReference {
  /** The element that uses the name. */
  val element: PsiElement

  /** The declaration referred to, or null when it is not known. */
  fun resolve(): PsiElement?
}
