// Host stand-in: the IDE's UsageTarget, what a usage search looks for.
package com.intellij.usages

import com.intellij.psi.PsiElement

/** What a usage search looks for: the declaration [element]. */
interface UsageTarget {
  /** The declaration searched for. */
  val element: PsiElement
}
