// Host stand-in: the IDE's PsiTreeUtil; the text-based PSI has a flat tree.
package com.intellij.psi.util

import com.intellij.psi.PsiElement

/** Finds elements in the PSI tree. */
object PsiTreeUtil {
  /**
   * The element of type [type] that holds [element]: [element] itself unless [strict]; the
   * text-based PSI knows no other parents.
   */
  @JvmStatic
  fun <T : PsiElement> getParentOfType(element: PsiElement?, type: Class<T>, strict: Boolean): T? =
    element?.takeIf { !strict && type.isInstance(it) }?.let(type::cast)
}
