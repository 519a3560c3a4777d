// Host stand-in: the IDE's UsageTypeProvider extension point, which tells the kind of a usage.
package com.intellij.usages.impl.rules

import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.psi.PsiElement

/** Tells the kind of usages; registered in plugin.xml. */
interface UsageTypeProvider {
  /** The kind of the usage [element], or null when this provider cannot tell. */
  fun getUsageType(element: PsiElement): UsageType?

  companion object {
    @JvmField
    val EP_NAME = ExtensionPointName.create<UsageTypeProvider>("com.intellij.usageTypeProvider")
  }
}
