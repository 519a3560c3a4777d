package com.android.studio.ml.bot.ui.compose

import org.jetbrains.jewel.foundation.code.MimeType
import org.jetbrains.jewel.markdown.MarkdownBlock

/** Builds markdown code blocks outside the markdown parser. */
object FencedCodeBlockUtilsCompat {
  /** A fenced block of [content] in the language of [mimeType], or untyped when it is null. */
  fun getFencedCodeBlock(
    content: String,
    mimeType: MimeType?,
  ): MarkdownBlock.CodeBlock.FencedCodeBlock =
    MarkdownBlock.CodeBlock.FencedCodeBlock(content, mimeType)
}
