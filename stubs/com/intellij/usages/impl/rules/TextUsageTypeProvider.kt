// Host stand-in: the host's usage kinds for the text-based PSI, told from the text around a word.
package com.intellij.usages.impl.rules

import com.intellij.psi.PsiElement
import com.intellij.usages.UsageTarget

/** Tells usages apart by the text of their line: imports, writes, creations and annotations. */
class TextUsageTypeProvider : UsageTypeProviderEx {
  override fun getUsageType(element: PsiElement): UsageType? = getUsageType(element, emptyArray())

  override fun getUsageType(element: PsiElement, targets: Array<out UsageTarget>): UsageType? {
    val text = element.containingFile?.text ?: return null
    val start = element.textRange.startOffset
    val end = element.textRange.endOffset
    val lineStart = text.lastIndexOf('\n', start - 1) + 1
    val before = text.substring(lineStart, start)
    val after = text.substring(end, text.indexOf('\n', end).let { if (it < 0) text.length else it })
    return when {
      before.trimStart().startsWith("import ") -> UsageType.CLASS_IMPORT
      before.endsWith("@") -> UsageType.ANNOTATION
      before.trimEnd().endsWith("new") -> UsageType.CLASS_NEW_OPERATOR
      Regex("^\\s*([-+*/%]?=)(?!=)").containsMatchIn(after) -> UsageType.WRITE
      after.trimStart().startsWith("(") -> null
      else -> UsageType.READ
    }
  }
}
