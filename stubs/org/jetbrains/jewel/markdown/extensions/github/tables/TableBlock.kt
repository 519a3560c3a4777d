// Jewel replacement: Jewel's GitHub table block, a header row and body rows of inline cells.
package org.jetbrains.jewel.markdown.extensions.github.tables

import org.jetbrains.jewel.markdown.InlineMarkdown
import org.jetbrains.jewel.markdown.MarkdownBlock

/** A GitHub-flavoured table. */
data class TableBlock(
  val header: List<List<InlineMarkdown>>,
  val rows: List<List<List<InlineMarkdown>>>,
) : MarkdownBlock.CustomBlock
