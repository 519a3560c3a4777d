// Host stand-in: how the text-based PSI finds declarations and comments in a file's text.
package com.intellij.psi.impl

import com.intellij.openapi.util.TextRange
import com.intellij.psi.PsiFile

/** Finds the declarations and comments of Kotlin and Java text, by keywords and brackets. */
object TextPsiScanner {
  private val DECLARATION =
    Regex(
      "^\\s*(?:@[\\w.]+(?:\\([^)]*\\))?\\s+)*(?:[a-z]+\\s+)*?" +
        "(class|interface|object|fun|val|var|typealias|enum|record)\\b\\s*" +
        "(?:<[^>]*>\\s*)?(?:[\\w.<>?, ]+\\.)?([A-Za-z_]\\w*)"
    )
  private val PACKAGE = Regex("^\\s*package\\s+([\\w.]+)")
  private val CONTAINERS = setOf("class", "interface", "object", "enum", "record")

  /** A declaration being read: where it starts, and where its body ends once known. */
  private class Found(
    val start: Int,
    val name: String,
    val kind: String,
    val qualifiedName: String,
  ) {
    var end = -1
  }

  /** The declarations of [file] at the top level and in class bodies, in text order. */
  fun declarations(file: PsiFile): List<TextPsiDeclaration> {
    val text = file.text
    val packageName =
      text.lineSequence().firstNotNullOfOrNull { PACKAGE.find(it)?.groupValues?.get(1) }
    val found = mutableListOf<Found>()
    // The open bodies, innermost last: the declaration each belongs to, or null for a block.
    val open = ArrayDeque<Found?>()
    var pending: Found? = null
    var parens = 0
    var offset = 0
    for (line in text.split('\n')) {
      val code = stripCode(line)
      val enclosing = open.lastOrNull { it != null }
      val atMemberLevel =
        open.isEmpty() || enclosing?.kind in CONTAINERS && open.last() === enclosing
      val match = if (pending == null && atMemberLevel) DECLARATION.find(code) else null
      if (match != null) {
        val (kind, name) = match.destructured
        val outer =
          open.filterNotNull().filter { it.kind in CONTAINERS }.joinToString(".") { it.name }
        val prefix = listOfNotNull(packageName, outer.ifEmpty { null }).joinToString(".")
        val qualified =
          when {
            kind in CONTAINERS || outer.isEmpty() ->
              listOfNotNull(prefix.ifEmpty { null }, name).joinToString(".")
            else -> "$prefix#$name"
          }
        pending = Found(offset + line.length - line.trimStart().length, name, kind, qualified)
        found += pending
      }
      code.forEach { c ->
        when (c) {
          '(' -> parens++
          ')' -> parens--
          '{' -> open.addLast(pending.takeIf { parens <= 0 }?.also { pending = null })
          '}' -> open.removeLastOrNull()?.end = offset + line.length
        }
      }
      val continues = listOf("(", ",", "=", ":", "->").any { code.trimEnd().endsWith(it) }
      if (parens <= 0 && !continues) {
        pending?.end = offset + line.length
        pending = null
      }
      offset += line.length + 1
    }
    return found.map {
      val end = if (it.end < 0) text.length else minOf(it.end, text.length)
      TextPsiDeclaration(file, TextRange(it.start, end), it.name, it.kind, it.qualifiedName)
    }
  }

  /** Whether [offset] of [file]'s text lies in a comment. */
  fun isInComment(file: PsiFile, offset: Int): Boolean {
    val text = file.text
    val lineStart = text.lastIndexOf('\n', offset - 1) + 1
    val before = text.substring(lineStart, offset)
    val blockStart = text.lastIndexOf("/*", offset)
    val inBlockComment =
      blockStart >= 0 && text.indexOf("*/", blockStart).let { it < 0 || it >= offset }
    return commentStart(before) >= 0 || inBlockComment
  }

  /** [line] without its comment and string contents. */
  fun stripCode(line: String): String = scan(line).first

  /** Where the comment of [line] starts, or -1 when it has none. */
  private fun commentStart(line: String): Int = scan(line).second

  private fun scan(line: String): Pair<String, Int> {
    val code = StringBuilder()
    var i = 0
    while (i < line.length) {
      val c = line[i]
      when {
        line.startsWith("//", i) -> return code.toString() to i
        c == '"' || c == '\'' -> {
          i++
          while (i < line.length && line[i] != c) i += if (line[i] == '\\') 2 else 1
          code.append(c).append(c)
        }
        else -> code.append(c)
      }
      i++
    }
    return code.toString() to -1
  }
}
