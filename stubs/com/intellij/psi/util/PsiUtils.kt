// Host stand-in: the IDE's PSI helpers.
package com.intellij.psi.util

import com.intellij.psi.PsiElement

/** Where the element starts in its file. */
val PsiElement.startOffset: Int
  get() = textRange.startOffset
