// Host stand-in: the IDE's QualifiedNameProviderUtil, which names elements fully.
package com.intellij.ide.actions

import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.intellij.psi.impl.TextPsiDeclaration

/** Gives the fully qualified names of elements. */
object QualifiedNameProviderUtil {
  /** The fully qualified name of [element], or null when it has none. */
  @JvmStatic
  fun getQualifiedName(element: PsiElement): String? =
    when (element) {
      is TextPsiDeclaration -> element.qualifiedName
      is PsiFile -> element.virtualFile.path
      else -> null
    }
}
