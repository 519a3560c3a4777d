// Host stand-in: the IDE's FindUsagesManager, which gives the handler for an element's usages.
package com.intellij.find.findUsages

import com.intellij.openapi.project.Project
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiNamedElement

/** Gives the usage search handlers of [project]. */
class FindUsagesManager(private val project: Project) {
  /** The handler of the usages of [element], or null when it has none, as unnamed elements. */
  fun getFindUsagesHandler(element: PsiElement, forHighlightUsages: Boolean): FindUsagesHandler? =
    (element as? PsiNamedElement)?.let { FindUsagesHandler(it) }
}
