// Host stand-in: the IDE's PsiComment, a comment in code.
package com.intellij.psi

/** A comment, or a part of one. */
interface PsiComment : PsiElement
