// Host stand-in: the IDE's UsageTypeProviderEx, a UsageTypeProvider that sees the targets.
package com.intellij.usages.impl.rules

import com.intellij.psi.PsiElement
import com.intellij.usages.UsageTarget

/** Tells the kind of usages of [UsageTarget]s. */
interface UsageTypeProviderEx : UsageTypeProvider {
  /** The kind of the usage [element] of [targets], or null when this provider cannot tell. */
  fun getUsageType(element: PsiElement, targets: Array<out UsageTarget>): UsageType?
}
