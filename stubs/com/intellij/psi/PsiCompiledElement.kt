// Host stand-in: the IDE's PsiCompiledElement, an element of compiled code.
package com.intellij.psi

/** An element of compiled code; the text-based PSI makes none. */
interface PsiCompiledElement : PsiElement
