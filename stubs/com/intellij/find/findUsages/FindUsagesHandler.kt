// Host stand-in: the IDE's FindUsagesHandler, which finds the usages of an element.
package com.intellij.find.findUsages

import com.intellij.openapi.actionSystem.DataContext
import com.intellij.psi.PsiElement
import com.intellij.psi.search.searches.ReferencesSearch
import com.intellij.usageView.UsageInfo
import com.intellij.util.Processor

/** Finds the usages of [psiElement] through its references. */
open class FindUsagesHandler(val psiElement: PsiElement) {
  /** The elements whose usages are searched first. */
  open val primaryElements: Array<PsiElement>
    get() = arrayOf(psiElement)

  /** Elements whose usages count as well, such as accessors; none here. */
  open val secondaryElements: Array<PsiElement>
    get() = emptyArray()

  /** The options of the search. */
  open fun getFindUsagesOptions(dataContext: DataContext?): FindUsagesOptions = FindUsagesOptions()

  /** Passes each usage of [element] to [processor]; false if it stopped the search. */
  open fun processElementUsages(
    element: PsiElement,
    processor: Processor<in UsageInfo>,
    options: FindUsagesOptions,
  ): Boolean =
    ReferencesSearch.search(element, options.searchScope).forEach(
      Processor { processor.process(UsageInfo(it.element)) }
    )
}
