package com.google.aiplugin.agents.tools.search

import com.intellij.psi.PsiElement

/**
 * A declaration [element] a symbol resolved to; [strategy] tells how it matched, or is null for a
 * match by name alone.
 */
data class SymbolSearchResult(
  val element: PsiElement,
  val strategy: QualifiedNameSearchStrategy.SearchStrategy?,
)
