// Host stand-in: the IDE's PsiNamedElement, a PSI element with a name.
package com.intellij.psi

/** An element with a name, such as a function. */
interface PsiNamedElement : PsiElement {
  /** The element's name, or null if it has none. */
  val name: String?
}
