// Jewel replacement: Jewel's MarkdownProcessor, a small line-based markdown parser.
package org.jetbrains.jewel.markdown.processing

import org.jetbrains.jewel.foundation.code.MimeType
import org.jetbrains.jewel.markdown.InlineMarkdown
import org.jetbrains.jewel.markdown.MarkdownBlock
import org.jetbrains.jewel.markdown.extensions.github.tables.TableBlock

/**
 * Parses fenced code, headings, lists, rules, GitHub tables and paragraphs, with inline code,
 * emphasis and links.
 */
class MarkdownProcessor {
  /** The blocks of [rawMarkdown]. */
  fun processMarkdownDocument(rawMarkdown: String): List<MarkdownBlock> {
    // This is a line-based parser, unlike Jewel's, which builds on commonmark-java. It has no
    // block quotes, indented code, HTML blocks or images, and it parses tables with no extension
    // registered.
    val lines = rawMarkdown.lines()
    val blocks = mutableListOf<MarkdownBlock>()
    val paragraph = mutableListOf<String>()
    fun flush() {
      if (paragraph.isNotEmpty()) blocks += MarkdownBlock.Paragraph(parseInline(paragraph.joinToString(" ")))
      paragraph.clear()
    }
    var i = 0
    while (i < lines.size) {
      val line = lines[i]
      val trimmed = line.trim()
      val fence = FENCE.matchEntire(trimmed)
      val heading = HEADING.matchEntire(trimmed)
      when {
        fence != null -> {
          flush()
          val marker = fence.groupValues[1]
          val end = (i + 1 until lines.size).firstOrNull { lines[it].trim().startsWith(marker) } ?: lines.size
          val code = lines.subList(i + 1, end).joinToString("\n")
          blocks += MarkdownBlock.CodeBlock.FencedCodeBlock(code, MimeType.Known.fromMarkdownLanguageName(fence.groupValues[2].trim()))
          i = end
        }
        heading != null -> {
          flush()
          blocks += MarkdownBlock.Heading(parseInline(heading.groupValues[2]), heading.groupValues[1].length)
        }
        RULE.matches(trimmed) -> {
          flush()
          blocks += MarkdownBlock.ThematicBreak
        }
        LIST_ITEM.matches(line) -> {
          flush()
          val ordered = LIST_ITEM.matchEntire(line)!!.groupValues[1].first().isDigit()
          val items = mutableListOf<MarkdownBlock.Paragraph>()
          // Each item is exactly one line, and consecutive items join one list whatever their
          // markers. The list's kind comes from the first marker alone, whereas CommonMark starts
          // a new list when the bullet or delimiter changes.
          while (i < lines.size && LIST_ITEM.matches(lines[i])) {
            items += MarkdownBlock.Paragraph(parseInline(LIST_ITEM.matchEntire(lines[i])!!.groupValues[2]))
            i++
          }
          blocks += MarkdownBlock.ListBlock(ordered, items)
          i--
        }
        trimmed.startsWith("|") && i + 1 < lines.size && TABLE_SEPARATOR.matches(lines[i + 1].trim()) -> {
          flush()
          val header = cells(trimmed)
          val rows = mutableListOf<List<List<InlineMarkdown>>>()
          i += 2
          while (i < lines.size && lines[i].trim().startsWith("|")) rows += cells(lines[i].trim()).also { i++ }
          blocks += TableBlock(header, rows)
          i--
        }
        trimmed.isEmpty() -> flush()
        else -> paragraph += trimmed
      }
      i++
    }
    flush()
    return blocks
  }

  private fun cells(row: String): List<List<InlineMarkdown>> =
    row.trim('|').split('|').map { parseInline(it.trim()) }

  /** The inline nodes of [text]. */
  fun parseInline(text: String): List<InlineMarkdown> {
    val nodes = mutableListOf<InlineMarkdown>()
    var last = 0
    for (match in INLINE.findAll(text)) {
      if (match.range.first > last) nodes += InlineMarkdown.Text(text.substring(last, match.range.first))
      val (code, strong, strong2, em, linkText, url) = match.destructured
      nodes +=
        when {
          match.value.startsWith("\\") -> InlineMarkdown.Text(match.groupValues[7])
          match.value.startsWith("`") -> InlineMarkdown.Code(code)
          match.value.startsWith("**") -> InlineMarkdown.StrongEmphasis(parseInline(strong))
          match.value.startsWith("__") -> InlineMarkdown.StrongEmphasis(parseInline(strong2))
          match.value.startsWith("*") -> InlineMarkdown.Emphasis(parseInline(em))
          else -> InlineMarkdown.Link(url, parseInline(linkText))
        }
      last = match.range.last + 1
    }
    if (last < text.length) nodes += InlineMarkdown.Text(text.substring(last))
    return nodes
  }

  private companion object {
    val FENCE = Regex("(```+|~~~+)(.*)")
    val HEADING = Regex("(#{1,6})\\s+(.*?)\\s*#*")
    val RULE = Regex("(\\*\\s*){3,}|(-\\s*){3,}|(_\\s*){3,}")
    val LIST_ITEM = Regex("\\s*([-*+]|\\d+[.)])\\s+(.*)")
    val TABLE_SEPARATOR = Regex("\\|?\\s*:?-+:?\\s*(\\|\\s*:?-+:?\\s*)*\\|?")
    // A backslash before punctuation (group 7) stands for the punctuation itself.
    val INLINE =
      Regex(
        "`([^`]+)`|\\*\\*(.+?)\\*\\*|__(.+?)__|\\*([^*\\s][^*]*)\\*|\\[([^\\]]+)]\\(([^)\\s]+)\\)" +
          "|\\\\([!-/:-@\\[-`{-~])"
      )
  }
}
