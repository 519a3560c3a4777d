package com.google.aiplugin.agents.tools.read

import com.intellij.psi.PsiFile

/** A declaration in a file's outline. */
interface StructureItem {
  /** The names of the enclosing declarations and this one's, joined by " > ". */
  val path: String

  /** The declaration's signature: its line, without the body. */
  val signature: String

  /** The first and last 1-based line of the declaration, or null when not known. */
  val lineRange: Pair<Int, Int>?

  /** The number of declarations enclosing this one. */
  val indent: Int

  companion object {
    private val MODIFIERS =
      "(?:@[\\w.]+(?:\\([^)]*\\))?\\s+)*" +
        "(?:(?:public|private|protected|internal|open|abstract|final|override|data|sealed|enum|" +
        "inline|suspend|static|companion|inner|annotation|const|lateinit|value|operator|infix|" +
        "tailrec|external|default|synchronized|native)\\s+)*"
    private val KOTLIN_DECLARATION =
      Regex("^\\s*$MODIFIERS(class|interface|object|fun|val|var|typealias)\\b\\s*(?:<[^>]*>\\s*)?" +
        "(?:[\\w.<>?, ]+\\.)?([A-Za-z_]\\w*)?")
    private val JAVA_METHOD =
      Regex("^\\s*$MODIFIERS[\\w<>\\[\\],.? ]+\\s+([A-Za-z_]\\w*)\\s*\\([^;]*$")
    private val CONTAINERS = setOf("class", "interface", "object")

    /** The outline of [psiFile]: its classes and their members, in file order. */
    fun getStructureItems(psiFile: PsiFile): List<StructureItem> {
      val items = mutableListOf<OutlineItem>()
      // The open bodies, innermost last, each with the item it belongs to (null for a block).
      val open = ArrayDeque<OutlineItem?>()
      // A declaration whose signature goes on, until its body opens or its line ends.
      var pending: OutlineItem? = null
      var parens = 0
      var inRawString = false
      psiFile.text.lines().forEachIndexed { index, line ->
        val code = codeOf(line, inRawString).also { inRawString = it.second }.first
        if (pending == null) {
          val parent = open.lastOrNull { it != null }
          if (parent == null || parent.isContainer && open.last() === parent) {
            pending =
              declaration(code)?.let { (kind, name) ->
                OutlineItem(
                  path = listOfNotNull(parent?.path, name).joinToString(" > "),
                  signature = code.trim().removeSuffix("{").trim(),
                  start = index + 1,
                  indent = (parent?.indent ?: -1) + 1,
                  isContainer = kind in CONTAINERS,
                ).also { items += it }
              }
          }
        }
        code.forEach { c ->
          when (c) {
            '(' -> parens++
            ')' -> parens--
            '{' -> open.addLast(pending.takeIf { parens <= 0 }?.also { pending = null })
            '}' -> open.removeLastOrNull()?.end = index + 1
          }
        }
        val continues = listOf("(", ",", "=", ":", "->").any { code.trimEnd().endsWith(it) }
        if (pending != null && parens <= 0 && !continues) {
          pending?.end = index + 1
          pending = null
        }
      }
      return items
    }

    /** The code of [line] without comments and string contents; whether a raw string is open. */
    private fun codeOf(line: String, inRawString: Boolean): Pair<String, Boolean> {
      val code = StringBuilder()
      var raw = inRawString
      var i = 0
      while (i < line.length) {
        when {
          raw -> if (line.startsWith("\"\"\"", i)) raw = false.also { i += 2 }
          line.startsWith("//", i) -> break
          line.startsWith("\"\"\"", i) -> raw = true.also { i += 2 }
          line[i] == '"' || line[i] == '\'' -> {
            val quote = line[i]
            i++
            while (i < line.length && line[i] != quote) i += if (line[i] == '\\') 2 else 1
            code.append(quote).append(quote)
          }
          else -> code.append(line[i])
        }
        i++
      }
      return code.toString() to raw
    }

    private fun declaration(line: String): Pair<String, String>? {
      KOTLIN_DECLARATION.find(line)?.let { match ->
        val name = match.groupValues[2].ifEmpty { "companion object" }
        return match.groupValues[1] to name
      }
      return JAVA_METHOD.find(line)
        ?.takeUnless { line.trimStart().let { it.startsWith("return ") || it.startsWith("new ") } }
        ?.let { "fun" to it.groupValues[1] }
    }
  }

  /** An outline item found in a file's text. */
  private class OutlineItem(
    override val path: String,
    override val signature: String,
    val start: Int,
    override val indent: Int,
    val isContainer: Boolean,
  ) : StructureItem {
    var end = 0

    override val lineRange: Pair<Int, Int>
      get() = start to maxOf(start, end)
  }
}

/** An outline item read back from an earlier read_file_outline answer. */
data class RestoredStructureItem(
  override val path: String,
  override val signature: String,
  override val lineRange: Pair<Int, Int>?,
  override val indent: Int,
) : StructureItem
