// Jewel replacement: Jewel's InlineMarkdown, the inline nodes of a markdown block.
package org.jetbrains.jewel.markdown

/** A run of inline markdown. */
sealed interface InlineMarkdown {
  /** Plain text. */
  data class Text(val content: String) : InlineMarkdown

  /** Inline `code`. */
  data class Code(val content: String) : InlineMarkdown

  /** *Emphasised* content. */
  data class Emphasis(val inlineContent: List<InlineMarkdown>) : InlineMarkdown

  /** **Strongly emphasised** content. */
  data class StrongEmphasis(val inlineContent: List<InlineMarkdown>) : InlineMarkdown

  /** A link to [destination] shown as [inlineContent]. */
  data class Link(val destination: String, val inlineContent: List<InlineMarkdown>) : InlineMarkdown
}
