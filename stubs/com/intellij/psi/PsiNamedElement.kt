// Host stand-in: the IDE's PsiNamedElement, an element with a name.
package com.intellij.psi

/** A named element, such as a declaration. */
interface PsiNamedElement : PsiElement {
  /** The element's name. */
  val name: String?
}
