// Host stand-in: a declaration of the text-based PSI, found by its keyword and name.
package com.intellij.psi.impl

import com.intellij.openapi.util.TextRange
import com.intellij.psi.PsiFile
import com.intellij.psi.PsiNamedElement

/**
 * The declaration of [name], a [kind] ("class", "interface", "object", "fun", "val", "var",
 * "typealias"), spanning [textRange] of its file; [qualifiedName] names it with its package and
 * enclosing classes ("com.example.Outer.Inner#member" for a member).
 */
class TextPsiDeclaration(
  containingFile: PsiFile,
  textRange: TextRange,
  override val name: String,
  val kind: String,
  val qualifiedName: String,
) : TextPsiElement(containingFile, textRange), PsiNamedElement
