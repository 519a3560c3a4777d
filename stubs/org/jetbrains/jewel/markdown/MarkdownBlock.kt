// Jewel replacement: Jewel's MarkdownBlock, the blocks of a parsed markdown document.
package org.jetbrains.jewel.markdown

import org.jetbrains.jewel.foundation.code.MimeType

/** A block of a markdown document. */
sealed interface MarkdownBlock {
  /** A paragraph of inline content. */
  data class Paragraph(val inlineContent: List<InlineMarkdown>) : MarkdownBlock

  /** A heading of [level] 1 to 6. */
  data class Heading(val inlineContent: List<InlineMarkdown>, val level: Int) : MarkdownBlock

  /** A bulleted or numbered list; each item is one paragraph. */
  data class ListBlock(val ordered: Boolean, val items: List<Paragraph>) : MarkdownBlock

  /** A horizontal rule. */
  data object ThematicBreak : MarkdownBlock

  /** A block of code. */
  sealed interface CodeBlock : MarkdownBlock {
    /** The code. */
    val content: String

    /** A fenced code block, with the type named by its language tag, if any. */
    data class FencedCodeBlock(override val content: String, val mimeType: MimeType?) : CodeBlock
  }

  /** A block that a renderer extension draws. */
  interface CustomBlock : MarkdownBlock
}
