// Host stand-in: a comment of the text-based PSI.
package com.intellij.psi.impl

import com.intellij.openapi.util.TextRange
import com.intellij.psi.PsiComment
import com.intellij.psi.PsiFile

/** The part [textRange] of a comment in [containingFile]. */
class TextPsiComment(containingFile: PsiFile, textRange: TextRange) :
  TextPsiElement(containingFile, textRange), PsiComment
