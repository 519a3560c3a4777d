package com.google.aiplugin.agents.tools.search

import com.intellij.psi.PsiElement

/** Finds the elements related to a declaration that searches should look at too. */
object SearchTargetResolver {
  /**
   * The declarations [element] stands for, when they differ from it; null when it is itself the
   * declaration, as every element of the text-based PSI is.
   */
  fun resolveDeclarations(element: PsiElement): List<PsiElement>? =
    element.navigationElement.takeIf { it != element }?.let { listOf(it) }

  /**
   * The elements whose usages count as usages of [element], such as the accessors of a property;
   * null when there are none besides the element.
   */
  fun resolveSearchTargets(element: PsiElement): List<PsiElement>? = resolveDeclarations(element)
}
