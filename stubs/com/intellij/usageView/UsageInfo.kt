// Host stand-in: the IDE's UsageInfo, one usage a search found.
package com.intellij.usageView

import com.intellij.psi.PsiElement

/** A usage: the element [element] that uses what was searched for. */
open class UsageInfo(val element: PsiElement?)
