// Host stand-in: the IDE's UsageTargetUtil, which finds what a usage search looks for.
package com.intellij.usages

import com.intellij.psi.PsiElement

/** Finds the targets of usage searches. */
object UsageTargetUtil {
  /** The targets of a search for the usages of [element]: the element itself. */
  @JvmStatic
  fun findUsageTargets(element: PsiElement): Array<UsageTarget> =
    arrayOf(object : UsageTarget {
      override val element: PsiElement = element
    })
}
