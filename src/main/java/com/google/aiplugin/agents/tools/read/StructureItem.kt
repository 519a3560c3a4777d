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
      val open = ArrayDeque<Pair<OutlineItem?, Int>>()
      var depth = 0
      psiFile.text.lines().forEachIndexed { index, line ->
        val code = line.substringBefore("//")
        val parent = open.lastOrNull { it.first != null }?.first
        val item =
          if (parent == null || parent.isContainer) declaration(code)?.let { (kind, name) ->
            OutlineItem(
              path = listOfNotNull(parent?.path, name).joinToString(" > "),
              signature = code.trim().removeSuffix("{").trim(),
              start = index + 1,
              indent = (parent?.indent ?: -1) + 1,
              isContainer = kind in CONTAINERS,
            ).also { items += it }
          } else null
        code.forEach { c ->
          if (c == '{') open.addLast((item.takeIf { open.none { it.first === item } }) to depth++)
          if (c == '}' && open.isNotEmpty()) {
            depth--
            open.removeLast().first?.end = index + 1
          }
        }
        if (item != null && item.end == 0 && open.none { it.first === item }) item.end = index + 1
      }
      return items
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
