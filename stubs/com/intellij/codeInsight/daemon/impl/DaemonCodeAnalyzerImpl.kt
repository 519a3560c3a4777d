// Host stand-in: the IDE's code analysis; here it finds unbalanced brackets in code files.
package com.intellij.codeInsight.daemon.impl

import com.intellij.lang.annotation.HighlightSeverity
import com.intellij.openapi.editor.Document
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.project.Project

/** The code analysis; the stand-in checks that brackets match outside strings and comments. */
object DaemonCodeAnalyzerImpl {
  private val CODE_EXTENSIONS = setOf("kt", "kts", "java", "gradle", "groovy", "json")
  private val PAIRS = mapOf(')' to '(', ']' to '[', '}' to '{')

  /** The problems in [document] of [minSeverity] or worse. */
  @JvmStatic
  fun getHighlights(
    document: Document,
    minSeverity: HighlightSeverity?,
    project: Project,
  ): List<HighlightInfo> {
    val extension = FileDocumentManager.getInstance().getFile(document)?.extension
    if (extension !in CODE_EXTENSIONS) return emptyList()
    if (minSeverity != null && minSeverity > HighlightSeverity.ERROR) return emptyList()
    return unbalancedBrackets(document.text)
  }

  private fun unbalancedBrackets(text: String): List<HighlightInfo> {
    val problems = mutableListOf<HighlightInfo>()
    val open = ArrayDeque<Int>()
    var i = 0
    while (i < text.length) {
      val c = text[i]
      when {
        text.startsWith("//", i) -> i = text.indexOf('\n', i).takeIf { it >= 0 } ?: text.length
        text.startsWith("/*", i) ->
          i = text.indexOf("*/", i + 2).takeIf { it >= 0 }?.plus(1) ?: text.length
        c == '"' || c == '\'' -> i = skipLiteral(text, i)
        c in "([{" -> open.addLast(i)
        c in PAIRS -> {
          if (open.isEmpty() || text[open.last()] != PAIRS[c]) {
            problems += HighlightInfo(HighlightSeverity.ERROR, "Unexpected '$c'", i, i + 1)
          } else {
            open.removeLast()
          }
        }
      }
      i++
    }
    open.forEach {
      problems += HighlightInfo(HighlightSeverity.ERROR, "Unclosed '${text[it]}'", it, it + 1)
    }
    return problems.sortedBy { it.startOffset }
  }

  /** The index of the quote closing the literal that starts at [start]. */
  private fun skipLiteral(text: String, start: Int): Int {
    val quote = if (text.startsWith("\"\"\"", start)) "\"\"\"" else text[start].toString()
    var i = start + quote.length
    while (i < text.length && !text.startsWith(quote, i)) {
      if (quote.length == 1 && text[i] == '\n') return i
      i += if (quote.length == 1 && text[i] == '\\') 2 else 1
    }
    return minOf(i + quote.length - 1, text.length - 1)
  }
}
